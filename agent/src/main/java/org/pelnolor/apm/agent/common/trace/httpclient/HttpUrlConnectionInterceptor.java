/*
 * Writes the current thread's trace context into outgoing request headers on the JDK HTTP
 * connection, for the connect, getInputStream and getOutputStream calls it matches. The work sits
 * in onException, and getFlags asks for the target object so onException can reach the connection.
 * Headers are set only while the connection is neither connected nor connecting. Any failure while
 * setting them is logged as a warning without stopping the call.
 */
package org.pelnolor.apm.agent.common.trace.httpclient;

import java.net.HttpURLConnection;

import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.fieldaccessor.ConnectedGetter;
import org.pelnolor.apm.agent.common.fieldaccessor.ConnectingGetter;
import org.pelnolor.apm.agent.common.trace.headers.TraceHeaders;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchClasses = {"sun.net.www.protocol.http.HttpURLConnection+", "sun.net.www.protocol.http.HttpURLConnection",
        "sun.net.www.protocol.http.HttpURLConnection"}, matchMethods = {"connect","getInputStream","getOutputStream"},
        matchParams = {"(..)","()", "()"})
public class HttpUrlConnectionInterceptor implements TraceType, ExceptionAdvice {

    private static final AgentLogger logger = LoggerFactory.getLogger(HttpUrlConnectionInterceptor.class);

    private static final Tracer tracerHolder = TracerFactory.getTracer();

    private final SpanFlags options = new SpanFlags().withThat();

    @Override
    public void onException(JoinPoint point) {

        // No trace on this thread means the request is not part of a traced flow, so nothing is
        // added.
        final Trace trace = tracerHolder.rootTrace();

        if (trace == null) {
            return;
        }
        Object that = point.getThat();

        boolean connected = false;
        if (that instanceof ConnectedGetter) {
            connected = ((ConnectedGetter) that)._hc_isConnected();
        }
        // Once connected, setRequestProperty on an HttpURLConnection throws IllegalStateException,
        // so headers must be set before that point; the getter interfaces expose that state when
        // the connection object implements them.
        if (connected) {
            return;
        }

        boolean connecting = false;
        if (that instanceof ConnectingGetter) {
            connecting = ((ConnectingGetter) that)._hc_isConnecting();
        }
        // A connection already in progress is skipped as well, so headers are not added midway
        // through.
        if (connecting) {
            return;
        }

        if (that instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) that;
            try {
                // rootTrace and currentTrace both read the same thread-local entry, so the sampler
                // and the trace info come from one trace.
                TraceInfo traceInfo = trace.getTraceInfo().getParent();
                http.setRequestProperty(TraceHeaders.sampledHeader,tracerHolder.currentTrace().getSampler().getHeaderName());
                http.setRequestProperty(TraceHeaders.sampledRateHeader,tracerHolder.currentTrace().getSampler().getHeaderValue());
                // Transaction id, span id and parent span id come from the parent trace info's
                // name, id and sequence; the agent id header carries the trace's id string.
                http.setRequestProperty(TraceHeaders.transactionIdHeader, traceInfo.getName());
                http.setRequestProperty(TraceHeaders.spanIdHeader, String.valueOf(traceInfo.getId()));
                http.setRequestProperty(TraceHeaders.parentSpanIdHeader, String.valueOf(traceInfo.getSequence()));
                http.setRequestProperty(TraceHeaders.agentIdHeader, trace.getTraceId());

                if (AgentConfig.isDebugLogEnabled()) {
                  logger.debug("HttpUrlConnection setHeader:==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}",
                      traceInfo.getName(), traceInfo.getId(), traceInfo.getSequence(), trace.getTraceId());

                }
            } catch (Exception e) {
                // Only the thread id is logged, not the exception.
                logger.warn("Set header happen warning, [Thread pid] {}",Thread.currentThread().getId());
            }
        }

    }

    @Override
    public SpanFlags getFlags() {
        return options;
    }

}
