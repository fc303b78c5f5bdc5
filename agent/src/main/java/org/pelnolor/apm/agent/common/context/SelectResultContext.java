/*
 * Per-thread registry of SELECT results keyed by their ResultSet, plus the SQL text of each
 * accepted result in the order it was added.
 */
package org.pelnolor.apm.agent.common.context;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pelnolor.apm.agent.config.AgentConfig;

public class SelectResultContext {

	
	Map sqlResultMap = null;
	
	private List sqlList = null;
	
	
	SelectResultContext(){
		sqlResultMap  =  new HashMap();
		sqlList = new ArrayList();
	}

	public Map getSqlResultMap() {
		return sqlResultMap;
	}
	
	
	public List getSqlList(){
		return sqlList;
	}
	
	
	public SelectResult getSelectResult(ResultSet rs){

		return (SelectResult) sqlResultMap.get(rs);
	}
	
 
	
	public void addSelectResult(ResultSet rs,SelectResult r){
		
		// Once the map holds AgentConfig.getSqlSelectMax() entries, new results are neither stored
		// nor listed and only a debug line is logged. Below the cap, re-adding an existing
		// ResultSet replaces its entry and appends its SQL to the list again.
		if(sqlResultMap.size()< AgentConfig.getSqlSelectMax()){
			sqlResultMap.put(rs, r);
			sqlList.add(r.getSql());
		}else{
			
			if(AgentConfig.isDebugLogEnabled()){
				SelectResultCollector.LOG.debug("sqls size is greater then sqlselectmax:{}",AgentConfig.getSqlSelectMax());
			}
		}
	}
	
	public boolean containsResultSet(ResultSet rs){
		
		return sqlResultMap.containsKey(rs);
	}
	
	public boolean containsSql(String sql){
		
		return sqlList.contains(sql);
	}
}
