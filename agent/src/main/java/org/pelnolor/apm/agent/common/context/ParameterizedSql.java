/*
 * Holds one SQL text and its bound values keyed by position in a TreeMap; render() splices the
 * values, in ascending position order, into the gaps left by splitting the text at each "#apm#"
 * marker.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelnolor.apm.agent.config.AgentConfig;

class ParameterizedSql
{

    String sql;

    SortedMap params;


    ParameterizedSql(String sql)
    {
        this.sql = sql;
        params = new TreeMap();
    }

    final void addParam(Integer position, String value){
    	
    	// The first value per position wins until clearParams() empties the map.
    	if (params.containsKey(position)) {
    		return; 
    	}
    	
    	params.put(position, value);
    }

    String render()
    {	
    	if(AgentConfig.isDebugLogEnabled()){
    		StatementRegistry.LOG.debug(params.size());
    	}
    	
        if (params.size() > 0) {
        	
        	// put the bound values, in position order, between the parts split at the "#apm#" markers
        	String[] str = sql.split("#apm#");
    		int i = 0;
			StringBuilder result = new StringBuilder(2 * sql.length());
    		// Keys only fix the order: "a=#apm# and b=#apm#" with {2:"x",7:"y"} gives "a=x and
    		// b=y".
    		for (Map.Entry entry:(Set<Map.Entry>)params.entrySet()){
    			result.append(str[i++]).append((String)entry.getValue());
    		}
    		// Appends the text after the last used marker when there are more parts than values.
    		if(i<str.length){
    			result.append(str[i]);
    		}
    		
    		return result.toString();
    		
        }
        
        return sql;
    }

    final void clearParams(){
    	params.clear();
    }
}
