/*
 * Tracks SQL text and bound parameters per statement object in a ConcurrentHashMap keyed by that
 * object. putSql binds a fresh ParameterizedSql, putParam adds values to it, getSql and
 * getAndClearSql render the text with the values inlined, and removeSql drops the entry. For a key
 * with no bound SQL, reads return null and writes do nothing.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public final class StatementRegistry
{

    static final AgentLogger LOG = LoggerFactory.getLogger(StatementRegistry.class);
    
    public static String getSql(Object key){
    	String str = formatSql(key);
        if(AgentConfig.isDebugLogEnabled()){
        	LOG.debug(str);
        }
        return str;
    }
    
    /**
     * Renders the SQL and then clears the parameters. The debug line logs the rendered SQL.
     */
    public static String getAndClearSql(Object key){
    	String str = formatAndClear(key);
        if(AgentConfig.isDebugLogEnabled()){
        	LOG.debug(str);
        }
        return str;
    }
    
    /**
     * Rebinding a key replaces its entry, so any parameters bound earlier for that key are lost.
     */
    public static void putSql(Object key, String sql){
    	bindSql(key,sql);
    }
    
    public static void removeSql(Object key){
     // The SQL is rendered here only for the debug message; the removal happens either way.
     if (AgentConfig.isDebugLogEnabled()) {
            LOG.debug("remove statement: " + formatSql(key));
        }
        unbindSql(key);
    }
    
    public static void putParam(Object key, Integer position, String value){
    	bindParam(key, position, value);
    }

    private static Map registry = new ConcurrentHashMap();
    
    private StatementRegistry()
    {
        
    }

    
	private static String formatSql(Object key)
    {
        ParameterizedSql pSql = (ParameterizedSql)registry.get(key);
        return pSql == null ? null : pSql.render();
    }
	
	private static String formatAndClear(Object key)
    {
        ParameterizedSql pSql = (ParameterizedSql)registry.get(key);
        
        // Returns null without touching anything when the key has no SQL bound.
        if (pSql == null) {
        	return null;
        }
        // Renders through formatSql, which looks the key up again, then empties the parameters;
        // without this, addParam's first-wins rule would keep the old value for every position.
        String sql = formatSql(key);
        pSql.clearParams();
        return sql;
    }
	
	private static void bindSql(Object key, String sql)
    {
        registry.put(key, new ParameterizedSql(sql));
    }
    
    private static void unbindSql(Object key)
    {
        registry.remove(key);
    }

    private static void bindParam(Object key, Integer position, String paraValue)
    {
        ParameterizedSql pSql = (ParameterizedSql)registry.get(key);
        // A parameter for a key with no bound SQL is silently dropped.
        if (pSql == null) {
            return;
        }
        pSql.addParam(position, paraValue);
    }
	
}
