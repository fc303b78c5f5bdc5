/*
 * Per-statement record of a SELECT: the SQL, its column count, parameter and result metadata maps,
 * and the collected values. SelectResultCollector reads the row index and that row's entry in the
 * column map to pad each result list with nulls before reporting.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.HashMap;
import java.util.Map;

import org.pelnolor.apm.agent.config.AgentConfig;

public class SelectResult {

    private transient Map paramMap;

    private transient Map resultMetaMap;

    private transient boolean resultReady = false;
    
    /**
     * -1 means no row has been recorded yet; the collector uses this value as the key into
     * columnMap.
     */
    private transient int rowIndex = -1;
    
    private transient int columnCount = 0;
    
    private transient Map columnMap;
	
	private Map result; 	
	
	private String sql;
	
    public SelectResult(String sql, int columnCount) {
	    this.sql = sql;
	    this.columnCount = columnCount;
	    this.paramMap = new HashMap();
        this.resultMetaMap = new HashMap();
        this.result = new HashMap(); 
        // Presized with the result-set maximum configured in AgentConfig.
        this.columnMap = new HashMap(AgentConfig.getResultsetMax());
	}
	
	/**
	 * Keeps the caller's parameter and result metadata maps as given instead of creating empty
	 * ones.
	 */
	public SelectResult(String sql, int columnCount, Map paramMap, Map resultMetaMap) {
		this.sql = sql;
		this.columnCount = columnCount;
		this.paramMap = paramMap;
		this.resultMetaMap = resultMetaMap;
		this.result = new HashMap();
        this.columnMap = new HashMap(AgentConfig.getResultsetMax());
	}

	public Map getParamMap()
    {
        return paramMap;
    }
    
    public Map getResultMetaMap()
    {
        return resultMetaMap;
    }

	public String getSql()
	{
		return sql;
	}
	
	public void setSql(String sql){
		this.sql = sql;
	}

  
    public Map getResult()
    {
        return result;
    }

    public void setResult(Map result)
    {
        this.result = result;
    }
    
    public boolean isResultReady() {
		return resultReady;
	}

	public void setResultReady(boolean resultReady) {
		this.resultReady = resultReady;
	}
	
	public int getRowIndex() {
    	return rowIndex;
    
    }

    public void setRowIndex(int rowIndex) {
    	
    	this.rowIndex = rowIndex;
    }

	public Map getColumnMap() {

	
		return columnMap;
	}
	
	public void setColumnMap(Map columnMap) {
		
		this.columnMap = columnMap;
		
	}

	public int getColumnCount() {
	
		return columnCount;
	}

	

	/**
	 * Includes only sql and result, leaving the metadata maps and row state out of the text.
	 */
	@Override
	public String toString() {
		return "SelectResult [sql=" + sql + ", result=" + result + "]";
	}
	
	
}
