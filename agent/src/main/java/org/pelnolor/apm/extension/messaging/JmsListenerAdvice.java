/*
 * Traces JMS messages delivered to MessageListener.onMessage in any implementation, as an
 * AbstractEntrySpanAdvice subclass. The message is the first argument, so onException can start
 * the span right away, using the message's url property; exit handling is inherited. The overrides
 * read the headers written by JmsProducerAdvice, build a JMSMessage span with the producer's
 * buffer start time and mark a thrown exception with status 500. Unlike JmsConsumerAdvice, a
 * message without a url property still reaches startSpan, with a null url.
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

@AdvicePointCut(
    matchModifiers = AccessLevel.PUBLIC,
    matchClasses = "javax.jms.MessageListener+",
    matchMethods = "onMessage", matchParams = "(javax.jms.Message)")
public class JmsListenerAdvice extends AbstractEntrySpanAdvice {

    private static final AgentLogger logger = LoggerFactory.getLogger(JmsListenerAdvice.class);

    public JmsListenerAdvice() {
        // Records the first argument, the delivered Message, and any thrown exception, which
        // addSpanArgs turns into status 500.
        this.config.withArg0().withException();
    }


    @Override
    public void onException(JoinPoint joinPoint) {
        Object messageObject = joinPoint.getArg0();
        // A null argument starts no span, and a failure to read url also returns before startSpan.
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
        startSpan(joinPoint, url, message);
    }


    protected Sampler extractSample(Message message) {
        try {
            // Reads the sampling headers set by JmsProducerAdvice. Both strings go unparsed to the
            // superclass's two-argument createSampler, and a JMSException yields null.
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
            // A missing APM-TransactionID means there is no propagated trace, and the numeric
            // headers are not read.
            if (headerTraceId == null) {
                return null;
            }
            // APM-pSpanID becomes the parent span id and APM-SpanID the span id, matching how
            // JmsProducerAdvice fills them.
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

    protected TraceMessage createJmsSpan(MethodSignature signature, Message message) {
        JMSMessage jmsMessage = new JMSMessage(signature.getOwner(), signature.getName(), signature.getDescription());
        try {
            // Under JMS property conversion rules, a missing bufferStartTime makes getLongProperty
            // throw NumberFormatException. That case and a JMSException are both logged, and the
            // span is returned without a buffer time being set.
            jmsMessage.setBufferTime(message.getLongProperty("bufferStartTime"));
        } catch (JMSException | NumberFormatException e) {
            logger.error("Failed to set jms buffertime!!", e);
        }
        return jmsMessage;
    }

    protected EndPointMessage createJmsSpanView(MethodSignature mdw, Message message) {
        return createJmsSpan(mdw, message);
    }

    @Override
    protected void addEntryArgs(JoinPoint joinPoint, TraceMessage message) {
        // Entry and span messages are both JMSMessage instances from createJmsSpan, so this
        // delegation applies one 500 rule to both.
        addSpanArgs(joinPoint, (EndPointMessage) message);

    }

    @Override
    protected void addSpanArgs(JoinPoint joinPoint, EndPointMessage message) {
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.info("Set Status Code 500.", joinPoint.getException());
            }
            ((JMSMessage) message).setStatusCode(500);
        }
    }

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
