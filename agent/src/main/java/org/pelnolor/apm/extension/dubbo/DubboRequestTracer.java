/*
 * Carries the current trace from a Dubbo consumer to its provider. When
 * HeaderExchangeChannel.request is called with an RpcInvocation and a root trace exists, the
 * advice writes the sampler values and the trace identifiers into the invocation's attachments.
 * DubboProviderPlugin later removes and parses these on the receiving side. Calls with no root
 * trace, or with an argument that is not an invocation, go through unchanged.
 */
package org.pelnolor.apm.extension.dubbo;

import com.alibaba.dubbo.rpc.RpcInvocation;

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

@AdvicePointCut(
		matchClasses = { "com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeChannel" },
		matchMethods = { "request" },
		matchParams = { "(java.lang.Object)", "(java.lang.Object,int)" })
public class DubboRequestTracer implements TraceType, ExceptionAdvice {
	private static final AgentLogger logger = LoggerFactory.getLogger(DubboRequestTracer.class);
	private static final Tracer tracer = TracerFactory.getTracer();
	// Built once per instance and returned by getFlags; it requests arg0, which is the only
	// argument onException reads.
	private final SpanFlags flags = new SpanFlags().withArg0();

	@Override
	public void onException(JoinPoint jointPoint) {
		Trace context = tracer.rootTrace();

		if (context == null) return;

		Object param0 = jointPoint.getArg0();

		// Both matched request signatures take the message as their first argument, so one check
		// covers both.
		if (param0 == null || !(param0 instanceof RpcInvocation)) return;

		RpcInvocation invocation = (RpcInvocation)param0;

		// The ids written below come from the parent of the root trace's TraceInfo, while the
		// sampler values come from currentTrace.
		TraceInfo serialization = context.getTraceInfo().getParent();

		invocation.setAttachment("APM-Sampled", tracer.currentTrace().getSampler().getHeaderName());
        invocation.setAttachment("APM-Sampled-Rate", tracer.currentTrace().getSampler().getHeaderValue());
		// getId is sent as APM-SpanID and getSequence as APM-pSpanID, and the provider parses them
		// into the span id and parent span id positions of createTraceInfo. No APM-Flags
		// attachment is written, so the provider's parse of that key falls back to 0.
		invocation.setAttachment("APM-TransactionID", serialization.getName());
		invocation.setAttachment("APM-SpanID", String.valueOf(serialization.getId()));
		invocation.setAttachment("APM-pSpanID", String.valueOf(serialization.getSequence()));
		invocation.setAttachment("APM-AgentID", context.getTraceId());

		if (AgentConfig.isDebugLogEnabled()) {
			logger.debug("Dubbo setHeader==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}", serialization.getName(), serialization.getId(), serialization.getSequence(), context.getTraceId());
		}
	}

	@Override
	public SpanFlags getFlags() {
		return flags;
	}
}
