/*
 * Traces JMS messages pulled by MessageConsumer.receive and receiveNoWait in any implementation,
 * as an AbstractEntrySpanAdvice subclass. When the call returns a message that carries a url
 * property, onExit starts a span for it and then runs the superclass exit logic. The overrides
 * read the trace and sampling headers written by JmsProducerAdvice, build a JMSMessage span and
 * mark failures with status 500. onException does nothing.
 */
package org.pelnolor.apm.extension.messaging;

import javax.jms.JMSException;
import javax.jms.Message;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractEntrySpanAdvice;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.JMSMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "javax.jms.MessageConsumer+",
        matchMethods = {"receive","receiveNoWait"},
        matchParams = {"(..)", "()"},nest = true)
public class JmsConsumerAdvice extends AbstractEntrySpanAdvice {

    private static final AgentLogger logger = LoggerFactory.getLogger(JmsConsumerAdvice.class);

    public JmsConsumerAdvice() {
        // Records the return value, which holds the received message, and any thrown exception,
        // which addEntryArgs and addSpanArgs turn into status 500.
        this.config.withReturnObject().withException();
    }

    @Override
    public void onException(JoinPoint joinPoint) {

    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        Object messageObject = joinPoint.getReturnObject();
        // receive returns null on timeout or when the consumer is closed, and receiveNoWait
        // returns null when no message is waiting; no span is started in either case.
        if (messageObject == null) {
            return;
        }
        Message message = (Message) messageObject;

        String url = null;
        try {
            url = message.getStringProperty("url");
        } catch (JMSException e) {
            logger.error("failed to get jms url!!", e);
            return;
        }
        // A message without a url property, such as one whose sender never set it, starts no span
        // and also skips super.onExit.
        if (url == null) {
            return;
        }
        startSpan(joinPoint, url, message);
        super.onExit(joinPoint);
    }

    protected Sampler extractSample(Message message) {
        try {
            // These header names match the ones set by JmsProducerAdvice. Both strings go unparsed
            // to the superclass's two-argument createSampler, and a JMSException yields null.
            String sampledID = message.getStringProperty("APM-Sampled");
            String sampledRate = message.getStringProperty("APM-Sampled-Rate");
            return createSampler(sampledID, sampledRate);
        } catch (JMSException e) {
            logger.error("Get sample property failed.", e);
            return null;
        }
    }

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    protected TraceInfo extractTransaction(Message jmsMessage) {
        try {
            String headerTraceId = jmsMessage.getStringProperty("APM-TransactionID");
            // Without APM-TransactionID there is no propagated trace, so null is returned before
            // any numeric header is read.
            if (headerTraceId == null) {
                return null;
            }
            // APM-pSpanID and APM-SpanID hold the sequence and id of the producer's parent
            // TraceInfo, and they are passed here as parent span id and span id. APM-AgentID is
            // not read.
            long headerParentSpanId = jmsMessage.getLongProperty("APM-pSpanID");
            long headerSpanId = jmsMessage.getLongProperty("APM-SpanID");
            short headerFlags = jmsMessage.getShortProperty("APM-Flags");
            return tracer.createTraceInfo(headerTraceId, headerParentSpanId, headerSpanId, headerFlags);
        } catch (JMSException e) {
            logger.error("Get jms property failed.", e);
            return null;
        }
    }

    @Override
    protected MessageType getSpanType() {
        return MessageType.JMSMessage;
    }

    protected TraceMessage createJmsSpan(MethodSignature mdw, Message message) {
        JMSMessage jmsMessage = new JMSMessage(mdw.getOwner(), mdw.getName(), mdw.getDescription());
        try {
            // The producer stores its message start time multiplied by 1000000, so a start time of
            // 7 arrives as 7000000 and is handed to setBufferTime.
            jmsMessage.setBufferTime(message.getLongProperty("bufferStartTime"));
            if (AgentConfig.isDebugLogEnabled()) {
                // Logs both the raw property and the value that setBufferTime left on the span.
                logger.info("recieve buffertime:{},transaction:{}", message.getLongProperty("bufferStartTime"), jmsMessage.getTransactionId());
                logger.info("compute buffertime:{},transaction:{}", jmsMessage.getBufferTime(), jmsMessage.getTransactionId());
            }
        } catch (JMSException e) {
            logger.error("Failed to set jms buffertime!!", e);
        }
        return jmsMessage;
    }

    protected EndPointMessage createJmsSpanView(MethodSignature mdw, Message message) {
        return createJmsSpan(mdw, message);
    }

    @Override
    protected void addEntryArgs(JoinPoint joinPoint, TraceMessage message) {
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.info("Set Status Code 500.", joinPoint.getException());
            }
            ((JMSMessage) message).setStatusCode(500);
        }

    }

    @Override
    protected void addSpanArgs(JoinPoint joinPoint, EndPointMessage spanMessage) {
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.info("Set Status Code 500.", joinPoint.getException());
            }
            ((JMSMessage) spanMessage).setStatusCode(500);
        }

    }

    // Both message factories return a JMSMessage from createJmsSpan, which makes the JMSMessage
    // casts in addEntryArgs and addSpanArgs hold.
    @Override
    protected TraceMessage createEntryMessage(MethodSignature signature, Object message) {
        return createJmsSpan(signature, (Message) message);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature signature, Object message) {
        return createJmsSpanView(signature, (Message) message);
    }

    @Override
    protected TraceInfo getBusinessContext(Object carrier) {
        return extractTransaction((Message) carrier);
    }

    @Override
    protected Sampler createSampler(Object message) {
        return extractSample((Message) message);
    }
}
