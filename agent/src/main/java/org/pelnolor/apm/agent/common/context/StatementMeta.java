/*
 * Holds a count and parameter and column maps, all set by the constructor and exposed through
 * getters only.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.Map;

public class StatementMeta {

	private Map  paramMap;

	private Map columnMap;
	
	private int count = 0;
	
	public StatementMeta(int count, Map paramMap, Map columnMap){
		this.count = count;
		this.paramMap = paramMap;
		this.columnMap = columnMap;
	}
	
	
	public int getCount(){
		return count;
		
	}
	public Map getParamMap() {
		return paramMap;
	}

	public Map getColumnMap() {
		return columnMap;
	}

	
}
