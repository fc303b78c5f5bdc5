/*
 * Traces RESTEasy requests served on Netty at RequestDispatcher.service, in its three- and
 * four-argument forms. The advice body chooses the request and response by argument count and
 * reads the UriInfo by reflection. It stores the first positive port as the tracer sequence, skips
 * static files and opens an entry span named by the absolute path. When a span opens, its ids go
 * into request attributes, with the first writer winning, and into response headers. The sampling
 * and trace-context hooks read APM headers and fall back to those attributes, and addEntryArgs
 * sets the status from the current transaction, or to 500 after an exception.
 */
package org.pelnolor.apm.extension.plugin.advice.http;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.pelnolor.apm.agent.api.AccessLevel;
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
        matchModifiers = { AccessLevel.PUBLIC },
        matchClasses = { "org.jboss.resteasy.plugins.server.netty.RequestDispatcher+" },
        matchMethods = { "service"},
        matchParams = {
                "(org.jboss.netty.channel.ChannelHandlerContext,org.jboss.resteasy.spi.HttpRequest,org.jboss.resteasy.spi.HttpResponse,boolean)",
                "(org.jboss.resteasy.spi.HttpRequest,org.jboss.resteasy.spi.HttpResponse,boolean)"
        })
public class ResteasyNettyInterceptor extends AbstractEntrySpanAdvice {
    private static final AgentLogger logger = LoggerFactory.getLogger(ResteasyNettyInterceptor.class);

    // Compared against the lowercased text after the last dot of the path in isStaticResource.
    private static final List staticExtensions = Arrays.asList(new String[]{"ico", "css", "js", "gif", "jpg", "png", "jpeg", "swf"});

    final Class uriInfoClass = UriInfo.class;

    public ResteasyNettyInterceptor() {
        // Requests the signature and the full argument array; onException uses the array length to
        // tell the two matched service overloads apart.
        config.withSignature().withArgs().withEntryMarker();
    }

    @Override
    public void onException(JoinPoint jointPoint) {
        HttpRequest request = null;

        HttpResponse response = null;

        // Three arguments means (HttpRequest, HttpResponse, boolean). Four puts a
        // ChannelHandlerContext first and moves request and response one place right. Any other
        // count returns without tracing.
        if (jointPoint.getArgs().length == 3) {
            request = (HttpRequest) jointPoint.getArgs()[0];
            response = (HttpResponse) jointPoint.getArgs()[1];
        } else if (jointPoint.getArgs().length == 4) {
            request = (HttpRequest) jointPoint.getArgs()[1];
            response = (HttpResponse) jointPoint.getArgs()[2];
        } else {
            return;
        }

        UriInfo uriInfo = null;
        // getUri is looked up and called by reflection on the HttpRequest interface. Any failure,
        // whether the method is missing or the call throws, logs a warning and skips tracing for
        // this request.
        try {
            Method method = HttpRequest.class.getDeclaredMethod("getUri");
            uriInfo = (UriInfo)method.invoke(request);
        } catch (Exception e) {
            logger.warn("Call method getUri() failed.");
            return;
        }

        int port = uriInfo.getRequestUri().getPort();

        // java.net.URI.getPort returns -1 when the URI has no explicit port, so such requests
        // never set the sequence; only a positive port seen while the sequence reads -1 is stored.
        if (port > 0 && tracer.getSequence() == -1) {
            tracer.setSequence(port);
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Set Agent resteasynetty port: {}", port);
            }
        }

        // Get service URI.
        String uri = uriInfo.getAbsolutePath().getPath().toString();

        //filter ill request.
        if (uri == null) return;
        if (isStaticResource(uri)) {
            return;
        }

        // A null result writes no attributes and no headers; otherwise the new span's ids are
        // stored on the request and sent back to the client.
        Trace txContext = startSpanAt(jointPoint, uri, request, port);

        if (txContext != null) {
            // Get generated transaction serialization.
            TraceInfo serialization = txContext.getTraceInfo();

            // Set transaction serialization object into request attributes.
            setAttributeOnce(request, "APM-TransactionID", serialization.getName());
            // The agent-id attribute takes serialization.getType(), while the agent-id response
            // header takes txContext.getTraceId().
            setAttributeOnce(request, "APM-AgentID", serialization.getType());
            // getId and getSequence are stored without conversion, and the attribute fallback in
            // extractTransaction casts them back to Long.
            setAttributeOnce(request, "APM-SpanID", serialization.getId());
            setAttributeOnce(request, "APM-pSpanID", serialization.getSequence());

            //For client
            response.getOutputHeaders().add("APM-TransactionID", serialization.getName());
            // Headers are added to the output-header map, so a second match on the same response
            // adds another value, while the attributes keep the first one.
            response.getOutputHeaders().add("APM-AgentID", txContext.getTraceId());
            response.getOutputHeaders().add("APM-SpanID", String.valueOf(serialization.getId()));
            response.getOutputHeaders().add("APM-pSpanID", String.valueOf(serialization.getSequence()));
        }
    }

    // Examples: "/img/Logo.PNG" gives "png" and is filtered; "/api/v1.2/users" gives "2/users" and
    // is kept; a path with no dot is never filtered.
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

    // Keeps the first value stored under the key; a later call with the same key changes nothing
    // and only logs at debug level.
    private void setAttributeOnce(HttpRequest request, String key, Object value) {
        if (request.getAttribute(key) == null) {
            request.setAttribute(key, value);
        } else {
            if (AgentConfig.isDebugLogEnabled())
                logger.debug("attribute [{}] has been set in request!", key);
        }
    }

    // The APM-Sampled header decides the source. If it is present, both values come from headers,
    // and the rate is null when its header is missing. Otherwise both come from request
    // attributes, turned into strings. Either pair goes to the inherited createSampler.
    protected Sampler createContext(HttpRequest request) {
        HttpHeaders headers = request.getHttpHeaders();

        String sampled = null;

        String rate = null;

        if (headers != null && headers.getRequestHeader("APM-Sampled") != null) {
            sampled = firstElement(headers.getRequestHeader("APM-Sampled"));

            rate = firstElement(headers.getRequestHeader("APM-Sampled-Rate"));
        } else {
            sampled = toStringOrNull(request.getAttribute("APM-Sampled"));

            rate = toStringOrNull(request.getAttribute("APM-Sampled-Rate"));
        }
        return createSampler(sampled, rate);
    }

    private String toStringOrNull(Object obj) {
        return obj == null ? null : obj.toString();
    }

    // Returns the first header value, or null when the list is missing or empty.
    private String firstElement(List<String> list) {
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    // Header path: with APM-TransactionID present, missing span ids default to -1 and missing
    // flags to 0. Example: TransactionID=t1 and pSpanID=3 with no SpanID header give
    // createTraceInfo("t1", 3, -1, 0). With no headers at all it returns null unless the attribute
    // fallback finds an id.
    protected TraceInfo extractTransaction(HttpRequest request) {
        TraceInfo serialization = null;

        HttpHeaders headers = request.getHttpHeaders();

        String traceID = headers == null ? null : firstElement(headers.getRequestHeader("APM-TransactionID"));

        if (traceID != null) {

            String parentSpanIdText = firstElement(headers.getRequestHeader("APM-pSpanID"));
            long parentSpanID = NumberParser.parseLong(parentSpanIdText, -1);

            String spanIdText = firstElement(headers.getRequestHeader("APM-SpanID"));
            long spanID = NumberParser.parseLong(spanIdText, -1);

            String flagsText = firstElement(headers.getRequestHeader("APM-Flags"));
            short flags = NumberParser.parseShort(flagsText, (short)0);

            serialization = tracer.createTraceInfo(traceID, parentSpanID, spanID, flags);
        }

        else { // No trace header, fall back to the request attributes.
            // When the id attribute is present, both span-id attributes must also be present as
            // Long, because they are unboxed directly; onException stores them in that form.
            String attributeTraceID = (String)request.getAttribute("APM-TransactionID");

            if (attributeTraceID != null) {
                long pid = (Long)request.getAttribute("APM-pSpanID");
                long spanID = (Long)request.getAttribute("APM-SpanID");
                // onException stores no APM-Flags attribute, so for attributes it wrote this parse
                // receives null and uses the default 0.
                short flags = NumberParser.parseShort((String)request.getAttribute("APM-Flags"), (short)0);
                serialization = tracer.createTraceInfo(attributeTraceID, pid, spanID,flags);
            }
        }

        return serialization;
    }

    // The same message type as ServletInterceptor, so both HTTP entry points produce messages of
    // one kind.
    @Override
    protected MessageType getSpanType() {
        return MessageType.SeverletMessage;
    }

    // Neither factory reads the request; each message depends only on the method signature.
    protected EndPointMessage createEntrySpan(MethodSignature metaData, HttpRequest request) {
        return new StatusCodeMessage(MessageType.SeverletMessage, metaData.getOwner(), metaData.getName(), metaData.getDescription());
    }

    protected TraceMessage createExitSpan(MethodSignature signature, HttpRequest request) {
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
            // StatusCodeMessage. Example: a recorded 404 with no exception gives 404; a recorded 0
            // with no exception leaves the status as the message was built.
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

    // Entry messages use createExitSpan and span messages use createEntrySpan; both factories
    // return the same kind of message.
    @Override
    protected TraceMessage createEntryMessage(MethodSignature metaData, Object object) {
        return createExitSpan(metaData, (HttpRequest)object);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature metaData, Object object) {
        return createEntrySpan(metaData, (HttpRequest)object);
    }

    // The Object is the HttpRequest that onException passed to startSpanAt.
    @Override
    protected TraceInfo getBusinessContext(Object request) {
        return extractTransaction((HttpRequest)request);
    }

    @Override
    protected Sampler createSampler(Object request) {
        return createContext((HttpRequest)request);
    }
}
