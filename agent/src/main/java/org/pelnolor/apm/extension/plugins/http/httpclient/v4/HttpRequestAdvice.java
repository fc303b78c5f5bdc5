/*
 * Shared base for the HttpClient 4 advices: each subclass only says where the HttpRequest sits
 * among the intercepted arguments, and onException here writes the six APM propagation headers
 * onto it. Identifiers come from the root trace and its TraceInfo's parent, sampling values from
 * the current trace's sampler, through one static tracer used by every subclass.
 */
package org.pelnolor.apm.extension.plugins.http.httpclient.v4;

import org.apache.http.HttpRequest;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * {@link HttpRequestAdvice} adds the trace propagation headers to outgoing HttpClient 4 requests
 */
public abstract class HttpRequestAdvice implements TraceType, ExceptionAdvice {

	private static final AgentLogger logger = LoggerFactory.getLogger(HttpRequestAdvice.class);
	private static final Tracer contextManager = TracerFactory.getTracer();

	@Override
	public void onException(JoinPoint point) {
		Trace context = contextManager.rootTrace();
		// Without a root trace there is nothing to propagate, so the request is left untouched.
		if (context == null) {
			return;
		}

		HttpRequest call = getRequest(point);
		if (call != null) {
			TraceInfo traceInfo = context.getTraceInfo().getParent();
            call.setHeader("APM-Sampled",contextManager.currentTrace().getSampler().getHeaderName());
			call.setHeader("APM-Sampled-Rate", contextManager.currentTrace().getSampler().getHeaderValue());
			call.setHeader("APM-TransactionID", traceInfo.getName());
			call.setHeader("APM-SpanID", String.valueOf(traceInfo.getId()));
			call.setHeader("APM-pSpanID", String.valueOf(traceInfo.getSequence()));
			call.setHeader("APM-AgentID", context.getTraceId());
			
			if (AgentConfig.isDebugLogEnabled()) {
				logger.debug("HttpClient4 setHeader==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}"
						, traceInfo.getName(), traceInfo.getId(), traceInfo.getSequence(),
						context.getTraceId());
			}
		}
	}

	/**
	 * Returning null tells onException to add no headers, as AsyncRequestProducerAdvice does when
	 * the producer fails.
	 */
	abstract HttpRequest getRequest(JoinPoint point);
}
