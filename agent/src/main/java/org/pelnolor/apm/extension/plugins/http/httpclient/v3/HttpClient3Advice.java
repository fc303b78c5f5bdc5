/*
 * Hooks HttpClient 3's executeMethod(HostConfiguration, HttpMethod, HttpState) and stamps the
 * outgoing HttpMethod with six APM headers taken from the current trace, so the receiving service
 * can continue it. The span flags ask for the first argument slot that onException reads as the
 * HttpMethod; with no root trace or no method, nothing changes.
 */
package org.pelnolor.apm.extension.plugins.http.httpclient.v3;

import org.apache.commons.httpclient.HttpMethod;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchClasses  = "org.apache.commons.httpclient.HttpClient",
                matchMethods  = "executeMethod",
                matchParams   = "(org.apache.commons.httpclient.HostConfiguration,org.apache.commons.httpclient.HttpMethod,org.apache.commons.httpclient.HttpState)")
public class HttpClient3Advice implements TraceType, ExceptionAdvice {

	private static final AgentLogger logger = LoggerFactory.getLogger(HttpClient3Advice.class);
	
	private static final Tracer       contextManager = TracerFactory.getTracer();
	
    /**
     * withArg1 makes point.getArg1() available; here it holds the HttpMethod parameter.
     */
    private final SpanFlags pluginConfig = new SpanFlags().withArg1();

    /*
     * Adds the trace propagation headers to the outgoing request.
     */
    @Override
    public void onException(JoinPoint point) {
    	Trace context = contextManager.rootTrace();
		if (context == null) {
			return;
		}

		HttpMethod call = (HttpMethod)point.getArg1();
		if (call != null) {
			// Transaction name, span id and parent span id all come from the parent of the root
			// trace's TraceInfo.
			TraceInfo traceInfo = context.getTraceInfo().getParent();
			// The two sampling headers come from currentTrace's sampler, while the agent id below
			// comes from the root trace.
			call.setRequestHeader("APM-Sampled",contextManager.currentTrace().getSampler().getHeaderName());
			call.setRequestHeader("APM-Sampled-Rate", contextManager.currentTrace().getSampler().getHeaderValue());
			call.setRequestHeader("APM-TransactionID", traceInfo.getName());
			call.setRequestHeader("APM-SpanID", String.valueOf(traceInfo.getId()));
			call.setRequestHeader("APM-pSpanID", String.valueOf(traceInfo.getSequence()));
			call.setRequestHeader("APM-AgentID", context.getTraceId());
			
			
			// Checking the flag first avoids building the debug call's arguments when debug
			// logging is off.
			if (AgentConfig.isDebugLogEnabled()) {
				logger.debug("HttpClient3 setHeader==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}"
						, traceInfo.getName(), traceInfo.getId(), traceInfo.getSequence(),
						context.getTraceId());
			}
		}
    }

    @Override
    public SpanFlags getFlags() {
        return pluginConfig;
    }
}
