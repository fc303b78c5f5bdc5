/*
 * Collects the SELECT results recorded in the current thread's SelectResultContext, which a
 * per-thread holder creates on first use and clearHolder() discards. collectSqlResults() returns
 * an empty list when nothing is recorded, and otherwise returns the results that hold values,
 * after padding short column lists with nulls.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public final class SelectResultCollector{

	
	static AgentLogger LOG = LoggerFactory.getLogger(SelectResultCollector.class);
	
	private static ThreadLocal HOLDER = new SelectResultThreadLocal();
	
 
	
	public static List collectSqlResults() {

		
		SelectResultContext srContext = (SelectResultContext) HOLDER.get();
		Map srMap = srContext.getSqlResultMap();
		if(srMap == null || srMap.isEmpty()){
			
			return Collections.emptyList();
		}
		
		List result = new ArrayList(srMap.size());
		
		Set entrys = srMap.entrySet();
		Iterator it = entrys.iterator();
		
		if(AgentConfig.isDebugLogEnabled()){
			LOG.debug("get the sqlmap size:"+srMap.size());
		}
		while(it.hasNext()){
			SelectResult sr = (SelectResult) ((Map.Entry)it.next()).getValue();
			int resultSize = sr.getResult().size();
			
			// Only results with at least one result key are reported; empty ones are logged at
			// debug level and skipped.
			if(resultSize>0) {
				int rowIndex = sr.getRowIndex();
				List columnList = (List) (sr.getColumnMap().get(rowIndex));
				int columnMapSize = columnList.size();
				// When the current row's column list is shorter than the number of result keys,
				// each key's list is padded with nulls up to rowIndex entries. Example: with
				// rowIndex 3, a list of size 1 gets two nulls and ends at size 3.
				if(columnMapSize < resultSize){
					Set<String> sets = (Set<String>) sr.getResult().keySet();
					for(String  key: sets){
						List columns = (List)sr.getResult().get(key);
						while(columns.size()<rowIndex){
							if (AgentConfig.isDebugLogEnabled()) {
								LOG.debug("add null in {}", key);
							}
							columns.add(null);
						}
					}
				}
				
				result.add(sr);				
			}else{
				if(AgentConfig.isDebugLogEnabled()){
					LOG.debug("skip the selectReuslt:"+sr.getSql());
				}
			}
		}
		
		return result;
	}

	public static void clearHolder(){
		HOLDER.remove();
	}
	public static SelectResultContext getHolder(){
		return (SelectResultContext) HOLDER.get();
	}

	
	
}
