/*
 * Creates an entry span for each RabbitMQ delivery whose message headers carry a "hostAddress"
 * value. onException takes the delivery's BasicProperties, uses the header's text as the url, and
 * passes the whole header map to startSpan. The overrides that take an Object cast it to Map, so
 * they expect that same header map. From it they read the trace ids, the sampling values and the
 * buffer start time, each by header name. When handleDelivery throws, its exception sets the
 * span's status to 500.
 */
package org.pelnolor.apm.extension.messaging;

import com.rabbitmq.client.AMQP;

import java.util.Map;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractEntrySpanAdvice;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.RabbitMQMessage;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Entry span around RabbitMQ Consumer.handleDelivery. Trace context and the endpoint come from the
 * AMQP message headers.
 */
@AdvicePointCut(
    matchModifiers = AccessLevel.PUBLIC,
    matchClasses = "com.rabbitmq.client.Consumer+",
    matchMethods = "handleDelivery", matchParams = "(java.lang.String,com.rabbitmq.client.Envelope,com.rabbitmq.client.AMQP$BasicProperties,byte[])")
public class RabbitMqConsumerAdvice extends AbstractEntrySpanAdvice {

    private static final AgentLogger logger = LoggerFactory.getLogger(RabbitMqConsumerAdvice.class);

    public RabbitMqConsumerAdvice() {
        // Only the third handleDelivery argument, the BasicProperties, and any thrown exception
        // are captured. onException reads the first and addSpanArgs reads the second.
        this.config.withArg2().withException();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        AMQP.BasicProperties properties = (AMQP.BasicProperties) joinPoint.getArg2();
        // Messages without headers, or without a "hostAddress" header, are not traced.
        Map headerMap = properties.getHeaders();
        if (headerMap == null) {
            return;
        }
        Object url = headerMap.get("hostAddress");
        if (url == null) {
            return;
        }
        // A header value may be of any type, and String.valueOf gives its text form as the url.
        startSpan(joinPoint, String.valueOf(url), headerMap);
    }


    protected Sampler extractSample(Map map) {
        // String.valueOf turns a missing header into the text "null", which is what createSampler
        // then receives.
        String sampledID = String.valueOf(map.get("APM-Sampled"));
        String sampledRate = String.valueOf(map.get("APM-Sampled-Rate"));
        return createSampler(sampledID, sampledRate);
    }

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    protected TraceInfo extractTransaction(Map map) {
        // A header of any type is turned into text with toString. Only an absent or null header
        // yields null, which means there is no upstream trace.
        String headerTraceId = map.get("APM-TransactionID") == null ? null : map.get("APM-TransactionID").toString();
        if (headerTraceId != null) {
            // The span ids must arrive as Long and the flags as Short. Any other header type fails
            // the cast.
            long headerParentSpanId = (Long) map.get("APM-pSpanID");
            long headerSpanId = (Long) map.get("APM-SpanID");
            short headerFlags = (Short) map.get("APM-Flags");
            // The parent id comes from "APM-pSpanID" and the span id from "APM-SpanID", in the
            // order createTraceInfo takes them.
            return tracer.createTraceInfo(headerTraceId, headerParentSpanId, headerSpanId, headerFlags);
        }
        return null;
    }

    @Override
    public MessageType getSpanType() {
        return MessageType.RabbitMQMessage;
    }

    protected TraceMessage createRabbitSpan(MethodSignature mdw, Map headerMap) {
        RabbitMQMessage jmsMessage = new RabbitMQMessage(mdw.getOwner(), mdw.getName(), mdw.getDescription());
        // "bufferStartTime" must be present as a Long header for the span to be created.
        jmsMessage.setBufferTime(((Long) headerMap.get("bufferStartTime")).longValue());
        return jmsMessage;
    }

    protected EndPointMessage createRabbitSpanView(MethodSignature mdw, Map headerMap) {
        return createRabbitSpan(mdw, headerMap);
    }

    @Override
    protected void addEntryArgs(JoinPoint joinPoint, TraceMessage message) {
        // Entry and span messages are handled the same way. The cast holds because
        // createEntryMessage always builds a RabbitMQMessage through createRabbitSpan.
        addSpanArgs(joinPoint, (EndPointMessage) message);
    }

    @Override
    protected void addSpanArgs(JoinPoint joinPoint, EndPointMessage message) {
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.info("Set Status Code 500.", joinPoint.getException());
            }
            ((RabbitMQMessage) message).setStatusCode(500);
        }
    }

    @Override
    protected TraceMessage createEntryMessage(MethodSignature signature, Object message) {
        // The carrier here is the header map that onException passed to startSpan, so the cast to
        // Map relies on that call.
        return createRabbitSpan(signature, (Map) message);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature signature, Object message) {
        return createRabbitSpanView(signature, (Map) message);
    }

    @Override
    protected TraceInfo getBusinessContext(Object carrier) {
        return extractTransaction((Map) carrier);
    }

    @Override
    protected Sampler createSampler(Object message) {
        // The sampler comes from the same header map through extractSample. Missing sampling
        // headers reach it as the text "null".
        return extractSample((Map) message);
    }
}
