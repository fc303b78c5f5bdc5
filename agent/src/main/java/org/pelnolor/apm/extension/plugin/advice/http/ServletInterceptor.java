/*
 * Traces HTTP requests entering service on HttpServlet subclasses or doFilter on Filter
 * implementations. onException takes the request and the response from the first two arguments. It
 * skips URIs that contain the console path and static files, stores the first positive local port
 * as the tracer sequence, and opens an entry span named by the request URI. When a span opens, its
 * ids go into request attributes, where the first writer wins, and into response headers.
 * extractTransaction reads APM headers and falls back to those attributes, so a later match on the
 * same request, such as a servlet behind a traced filter, finds the context already stored.
 */
package org.pelnolor.apm.extension.plugin.advice.http;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractEntrySpanAdvice;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.StatusCodeMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.util.NumberParser;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
        matchClasses = { "javax.servlet.http.HttpServlet+", "javax.servlet.Filter+" },
        matchMethods = { "service", "doFilter" },
        matchParams = { "(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse)", "(javax.servlet.ServletRequest,javax.servlet.ServletResponse,javax.servlet.FilterChain)" })
public class ServletInterceptor extends AbstractEntrySpanAdvice {
    private static final AgentLogger logger = LoggerFactory.getLogger(ServletInterceptor.class);

    // Matched with contains, so any URI that includes it, such as "/x/ibm/console/login", returns
    // before any port or span handling.
    private static final String consolePath = "/ibm/console";

    private static final List staticExtensions = Arrays.asList(new String[]{"ico", "css", "js", "gif", "jpg", "png", "jpeg", "swf"});

    public ServletInterceptor() {
        // onException reads arg0 as the request and, once a span opens, arg1 as the response; in
        // doFilter these are the two arguments before the FilterChain.
        config.withArg0().withArg1().withEntryMarker();
    }

    @Override
    public void onException(JoinPoint jointPoint) {
        // Get http request.
        HttpServletRequest request = (HttpServletRequest)jointPoint.getArg0();

        // Get service URI.
        String uri = request.getRequestURI();

        //filter ibm management console request.
        if (uri == null || uri.contains(consolePath)) return;

        // The port is handled before the static-resource check, so a request for "/logo.png" can
        // still set the sequence. A port of 0 or less is never stored.
        int port = request.getLocalPort();

        if (tracer.getSequence() == -1 && port > 0) {
            tracer.setSequence(port);
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Set Agent http port: {}", port);
            }
        }

        if (isStaticResource(uri)) {
            return;
        }

        // A null result writes no attributes and no headers.
        Trace txContext = startSpanAt(jointPoint, uri, request, port);

        if (txContext != null) {

            // Get generated transaction serialization.
            TraceInfo serialization = txContext.getTraceInfo();

            // Set transaction serialization object into request attributes.
            setAttributeOnce(request, "APM-TransactionID", serialization.getName());
            // The agent-id attribute takes serialization.getType(), while the response header
            // takes txContext.getTraceId().
            setAttributeOnce(request, "APM-AgentID", serialization.getType());
            // Stored without conversion; the attribute fallback in extractTransaction casts these
            // back to Long.
            setAttributeOnce(request, "APM-SpanID", serialization.getId());
            setAttributeOnce(request, "APM-pSpanID", serialization.getSequence());

            //For client
            HttpServletResponse response = (HttpServletResponse)jointPoint.getArg1();
            // setHeader replaces an earlier value of the same name, so an inner match on the same
            // response overwrites the headers, while setAttributeOnce keeps the outer attributes.
            response.setHeader("APM-TransactionID", serialization.getName());
            response.setHeader("APM-AgentID", txContext.getTraceId());
            response.setHeader("APM-SpanID", String.valueOf(serialization.getId()));
            response.setHeader("APM-pSpanID", String.valueOf(serialization.getSequence()));
        }
    }

    // Examples: "/static/app.min.JS" gives "js" and is filtered; "/report.pdf" gives "pdf" and is
    // kept; a URI with no dot is never filtered.
    private boolean isStaticResource(String uri) {
        int index = uri.lastIndexOf(".");
        if (index != -1) {
            String ext = uri.substring(index + 1).toLowerCase();
            boolean isRemoved = staticExtensions.contains(ext);
            if (isRemoved && AgentConfig.isDebugLogEnabled()) {
                logger.debug("Filter request:" + uri);
            }
            return isRemoved;
        }
        return false;
    }

    // Keeps the first value stored under the key; later writes with the same key are ignored apart
    // from a debug log.
    private void setAttributeOnce(HttpServletRequest request, String key, Object value) {
        if (request.getAttribute(key) == null) {
            request.setAttribute(key, value);
        } else {
            if (AgentConfig.isDebugLogEnabled())
                logger.debug("attribute [{}] has been set in request!", key);
        }
    }

    // Reads both sampling values only from headers, so a missing header gives null. Unlike
    // extractTransaction, it does not fall back to request attributes.
    protected Sampler createContext(HttpServletRequest request) {
        return createSampler(request.getHeader("APM-Sampled"), request.getHeader("APM-Sampled-Rate"));
    }

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    // Example: header TransactionID=t1 with SpanID=5 and no other APM headers gives
    // createTraceInfo("t1", -1, 5, 0). With neither the header nor the id attribute, the result is
    // null.
    protected TraceInfo extractTransaction(HttpServletRequest request) {
        TraceInfo serialization = null;

        String traceID = request.getHeader("APM-TransactionID");

        if (traceID != null) {

            long parentSpanID = NumberParser.parseLong(request.getHeader("APM-pSpanID"), -1);
            long spanID = NumberParser.parseLong(request.getHeader("APM-SpanID"), -1);

            short flags = NumberParser.parseShort(request.getHeader("APM-Flags"), (short)0);

            serialization = tracer.createTraceInfo(traceID, parentSpanID, spanID, flags);
        }

        else { // No trace header, fall back to the request attributes.
            // A present id attribute requires both span-id attributes to be present as Long,
            // because they are unboxed directly; onException stores them in that form.
            String attributeTraceID = (String)request.getAttribute("APM-TransactionID");

            if (attributeTraceID != null) {
                long pid = (Long)request.getAttribute("APM-pSpanID");
                long spanID = (Long)request.getAttribute("APM-SpanID");
                // onException stores no APM-Flags attribute, so for attributes it wrote the flags
                // fall back to 0.
                short flags = NumberParser.parseShort((String)request.getAttribute("APM-Flags"), (short)0);
                serialization = tracer.createTraceInfo(attributeTraceID, pid, spanID,flags);
            }
        }

        return serialization;
    }

    @Override
    protected MessageType getSpanType() {
        return MessageType.SeverletMessage;
    }

    protected EndPointMessage createEntrySpan(MethodSignature metaData, HttpServletRequest request) {
        return new StatusCodeMessage(MessageType.SeverletMessage, metaData.getOwner(), metaData.getName(), metaData.getDescription());
    }

    protected TraceMessage createExitSpan(MethodSignature signature, HttpServletRequest request) {
        return new StatusCodeMessage(MessageType.SeverletMessage, signature.getOwner(), signature.getName(), signature.getDescription());
    }

    @Override
    protected void addEntryArgs(JoinPoint jointPoint, TraceMessage tracerMessage) {
        // A non-zero status code kept on the current transaction is used. Assumes a
        // current transaction exists.
        int statusCode = Transaction.getCurrent().getStatusCode();

        if (statusCode != 0 ) {// Status code recorded on the current transaction.
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Status Code:" + statusCode);
            }

            // The cast relies on the message coming from createEntryMessage, which always builds a
            // StatusCodeMessage. Example: a recorded 302 gives 302, and a recorded 0 leaves the
            // status as the message was built.
            StatusCodeMessage httpMessage = (StatusCodeMessage)tracerMessage;
            httpMessage.setStatusCode(statusCode);
        }

        // This runs after the status code check, so an exception always ends with status 500.
        if (jointPoint.getException() != null) { // Exception occurs on code logic.
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Set Status Code 500.", jointPoint.getException());
            }

            StatusCodeMessage httpMessage = (StatusCodeMessage)tracerMessage;
            httpMessage.setStatusCode(500);
        }
    }

    // Span messages get no extra arguments.
    @Override
    protected void addSpanArgs(JoinPoint jointPoint, EndPointMessage tracerSpan) {

    }

    // Entry messages come from createExitSpan and span messages from createEntrySpan; both return
    // the same kind of message.
    @Override
    protected TraceMessage createEntryMessage(MethodSignature metaData, Object object) {
        return createExitSpan(metaData, (HttpServletRequest)object);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature metaData, Object object) {
        return createEntrySpan(metaData, (HttpServletRequest)object);
    }

    // The Object is the request that onException passed to startSpanAt.
    @Override
    protected TraceInfo getBusinessContext(Object request) {
        return extractTransaction((HttpServletRequest)request);
    }

    @Override
    protected Sampler createSampler(Object request) {
        return createContext((HttpServletRequest)request);
    }
}
