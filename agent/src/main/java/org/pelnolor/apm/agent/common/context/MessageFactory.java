/*
 * Turns a trace into a started Transaction. When AgentConfig reports APM enabled, it first records
 * the trace name, agent, trace id and operation through TraceRecorder, then starts the Transaction
 * from the trace id, sequence and name plus the agent, service and operation.
 */
package org.pelnolor.apm.agent.common.context;

import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.monitor.TraceRecorder;

public class MessageFactory {

	public static Transaction createMessage(Trace trace,String agentId,String serviceId,
			String operationName) {
		TraceInfo traceInfo = trace.getTraceInfo();
		
		if(AgentConfig.isApmEnabled()){
			TraceRecorder.record(traceInfo.getName(),agentId,traceInfo.getId(),operationName);
		}
		
		return Transaction.start(traceInfo.getId(),
				traceInfo.getSequence(), traceInfo.getName(), agentId,
				serviceId, operationName);
	}

}
