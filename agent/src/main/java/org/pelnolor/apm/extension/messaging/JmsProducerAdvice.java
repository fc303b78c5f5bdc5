/*
 * Traces MessageProducer.send(Destination, Message, int, int, long) in any implementation as a
 * child message of the current transaction. It writes trace, sampling, url and timing properties
 * onto the outgoing message for JmsConsumerAdvice and JmsListenerAdvice to read. onException
 * builds a JMSUrlMessage, links it to the join point and pushes it on the transaction, and onExit
 * pops it when the link is present. Without a current transaction, a root trace or a message
 * argument, nothing is pushed.
 */
package org.pelnolor.apm.extension.messaging;

import javax.jms.JMSException;
import javax.jms.Message;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.context.message.JMSUrlMessage;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
    matchClasses = "javax.jms.MessageProducer+",
    matchMethods = "send", matchParams = "(javax.jms.Destination,javax.jms.Message,int,int,long)")
public class JmsProducerAdvice implements TraceType, FullAdvice {

    private static final AgentLogger logger = LoggerFactory.getLogger(JmsProducerAdvice.class);
    /**
     * This one static Tracer, shared by all instances, supplies both the root trace and the
     * current trace's sampler.
     */
    private static final Tracer spanManager = TracerFactory.getTracer();
    private final SpanFlags config;

    public JmsProducerAdvice() {
        this.config = new SpanFlags().withSignature().withArg0().withArg1();
    }


    @Override
    public void onException(JoinPoint joinPoint) {
        Transaction tx = Transaction.getCurrent();
        if (tx == null) {
            return;
        }
        Trace trace = spanManager.rootTrace();
        if (trace == null) {
            return;
        }
        Message jmsMessage = (Message) joinPoint.getArg1();
        if (jmsMessage == null) {
            return;
        }
        MethodSignature mdw = joinPoint.getSignature();
        String url = joinPoint.getArg0().toString();
        // The destination's scheme, e.g. "queue://" or "topic://", becomes "jms://".
        url = "jms://" + url.replaceFirst("^\\w+://", "");
        JMSUrlMessage message = new JMSUrlMessage(mdw.getOwner(), mdw.getName(), mdw.getDescription(),url);
        // The link lets onExit find and finish this message, and a null link there means onException
        // returned early.
        joinPoint.setLink(message);
        tx.pushMessage(message);
        if (AgentConfig.isDebugLogEnabled()) {
            logger.debug("jms url:" + url);
        }
        try {
            // The transaction ID, span ID and parent span ID come from the root trace's parent
            // TraceInfo as its name, id and sequence. APM-AgentID comes from the trace itself, and
            // the sampler headers come from currentTrace rather than the root trace.
            TraceInfo parentInfo = trace.getTraceInfo().getParent();
            jmsMessage.setStringProperty("APM-Sampled", spanManager.currentTrace().getSampler().getHeaderName());
            jmsMessage.setStringProperty("APM-Sampled-Rate", spanManager.currentTrace().getSampler().getHeaderValue());
            jmsMessage.setStringProperty("APM-TransactionID", parentInfo.getName());
            jmsMessage.setLongProperty("APM-SpanID", parentInfo.getId());
            jmsMessage.setLongProperty("APM-pSpanID", parentInfo.getSequence());
            jmsMessage.setStringProperty("APM-AgentID", trace.getTraceId());
            jmsMessage.setShortProperty("APM-Flags", (short) 0);
            jmsMessage.setStringProperty("url", url);
            // A start time of 12 is sent as 12000000, and the consumer advices pass that value to
            // setBufferTime.
            jmsMessage.setLongProperty("bufferStartTime", message.getStartTime() * 1000000L);
            if (AgentConfig.isDebugLogEnabled()) {
                logger.info("add buffersTime :{} transaction:{}", message.getStartTime(), tx.getTransactionName());
                logger.info("JMSMessage setProperty==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}",
                        parentInfo.getName(), parentInfo.getId(), parentInfo.getSequence(), trace.getTraceId());
            }
        } catch (JMSException e) {
            // A received message is read-only under JMS, so setting its properties throws a
            // JMSException subclass. The exception is logged, and the pushed message stays on the
            // transaction for onExit to pop.
            logger.error("Jms set jms header failed.", e);
        }


    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        JMSUrlMessage message = (JMSUrlMessage) joinPoint.getLink();
        if (message != null) {
            // The pop must pair with the push in onException, which only happens when the link was
            // set.
            message.getNext();
            Transaction.getCurrent().popMessage();
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }


}
