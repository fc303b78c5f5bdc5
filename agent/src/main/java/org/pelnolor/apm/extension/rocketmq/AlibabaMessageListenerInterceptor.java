/*
 * Opens a consumer-side span around consumeMessage on the concurrent and orderly listeners, driven
 * by the batch of messages passed in. onException takes the list argument, reads the url property
 * of its first message and hands the whole list to startSpan. The overrides are
 * AbstractEntrySpanAdvice hooks that each receive the list as an Object. getBusinessContext
 * rebuilds the upstream trace position from the APM-* properties, and createSampler reads the
 * sampling pair. createEntryMessage and createSpanMessage build one RocketMqMessage for the batch.
 * When the listener threw, addEntryArgs and addSpanArgs mark that message with status 500.
 */
package org.pelnolor.apm.extension.rocketmq;

import com.alibaba.rocketmq.common.message.Message;

import java.util.List;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractEntrySpanAdvice;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.RocketMqMessage;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * mq消费者拦截器.
 * <p>
 * </p>
 */
@AdvicePointCut(
        matchModifiers = AccessLevel.PUBLIC,
        matchClasses = {
                "com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently+",
                "com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly+"
        },
        matchMethods = "consumeMessage",
        matchParams = "(java.util.List..)"
)
public final class AlibabaMessageListenerInterceptor extends AbstractEntrySpanAdvice {

    private static final AgentLogger LOGGER = LoggerFactory
            .getLogger(AlibabaMessageListenerInterceptor.class);

    public AlibabaMessageListenerInterceptor() {
        // Turns on first-argument and exception capture in the inherited config. onException reads
        // the list back through getArg0, and the status hooks read getException.
        this.config.withArg0().withException();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        Object url = null;
        Object jmsList = joinPoint.getArg0();
        // No span is started unless the first argument is a List.
        if (null == jmsList || !(jmsList instanceof List)) {
            return;
        }

        List msgs = (List) jmsList;
        // An empty batch has no message to read the url or trace properties from, so it is
        // skipped.
        if (null == msgs || msgs.isEmpty()) {
            return;
        }
        // Only the first message is consulted for the url. A null first element means no span is
        // started.
        Message msg = (Message) msgs.get(0);
        if (null == msg) {
            return;
        }
        // A failing property read is logged and ends the call without a span. A missing url is not
        // an error and reaches startSpan as null.
        try {
            url = msg.getProperty("url");
        } catch (Exception e) {
            LOGGER.error("failed to get jms url!!", e);
            return;
        }
        // Passes the whole list rather than the first message. The Object-typed hooks below cast
        // their value back to List to match.
        startSpan(joinPoint, (String) url,msgs);
    }

    // Reads APM-Sampled and APM-Sampled-Rate from the first message, the pair
    // MQProducerInterceptor writes. get(0) throws on an empty list, so at least one message is
    // required.
    protected Sampler parseSampling(List value) {
        Message msg = (Message)value.get(0);
        return createSampler(msg.getProperty("APM-Sampled"), msg.getProperty("APM-Sampled-Rate"));
    }

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    // Returns null both when the first message has no APM-TransactionID and when any of the other
    // trace properties is missing or malformed.
    protected TraceInfo parseTransaction(List value) {
        // The get(0) and cast sit outside the try, so an empty list or a non-Message element
        // throws to the caller instead of being logged.
        Message msg = (Message)value.get(0);
        try {
            String agentId = msg.getProperty("APM-TransactionID");
            if (agentId == null) {
                return null;
            } else {
                // Once a transaction id is present, the other three properties must exist and be
                // numeric. Long.parseLong(null) or a non-number throws, and the catch turns that
                // into a logged null. Example: pSpanID "7", SpanID "8", Flags "0" give
                // parentSpanId 7, spanId 8, flags 0.
                long parentSpanId = Long.parseLong(msg.getProperty("APM-pSpanID"));
                long spanId = Long.parseLong(msg.getProperty("APM-SpanID"));
                // Flags must fit a short (-32768..32767). A value such as "40000" throws, so the
                // result is null.
                short flags = Short.parseShort(msg.getProperty("APM-Flags"));
                return tracer.createTraceInfo(agentId, parentSpanId, spanId, flags);
            }
        } catch (Exception e) {
            LOGGER.error("Get rocketmq property failed.", e);
            return null;
        }
    }

    @Override
    protected MessageType getSpanType() {
        return MessageType.RocketMqMessage;
    }

    // One span covers the whole batch: the batch size plus the transaction id and start time of
    // every message that carries bufferStartTime.
    protected TraceMessage createMessageSpan(MethodSignature methodInfo, List value) {
        RocketMqMessage log = new RocketMqMessage(
                methodInfo.getOwner(),
                methodInfo.getName(),
                methodInfo.getDescription()
        );
        // Batch size counts every element, including those skipped below. For example, 3 messages
        // of which 2 carry bufferStartTime give size 3 and two transaction ids.
        log.setBatchDealSize(value.size());
        for(int i = 0; i < value.size(); i++) {

            Message msg = (Message)value.get(i);
            // A null element passes the cast but fails instanceof, so it is skipped rather than
            // dereferenced.
            if(msg instanceof Message) {
                if(null != msg && msg.getProperty("bufferStartTime") != null) {
                    // bufferStartTime is parsed with no try around it, so a non-numeric value
                    // throws out of span creation. The transaction id added is null if the message
                    // has bufferStartTime but no APM-TransactionID.
                    log.addTransactionId(msg.getProperty("APM-TransactionID"),Long.valueOf(Long.parseLong(msg.getProperty("bufferStartTime"))));
                }
            }
        }
        return log;
    }


    // Builds a fresh message through createMessageSpan, so the entry and span messages for a batch
    // carry the same contents.
    protected EndPointMessage createMessageSpanData(MethodSignature methodInfo, List value) {
        return this.createMessageSpan(methodInfo,value);
    }

    @Override
    protected void addEntryArgs(final JoinPoint joinPoint, final TraceMessage trace) {
        // Status 500 is set only when the listener threw. The cast relies on the message coming
        // from createEntryMessage, which always yields a RocketMqMessage.
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("Set Status Code "
                        + 500 + ".", joinPoint.getException());
            }
            ((RocketMqMessage) trace).setStatusCode(500);
        }
    }

    @Override
    protected void addSpanArgs(final JoinPoint joinPoint, final EndPointMessage trace) {
        // Same rule for the span message: the cast holds because createSpanMessage builds it
        // through createMessageSpan.
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("Set Status Code "
                        + 500 + ".", joinPoint.getException());
            }
            ((RocketMqMessage) trace).setStatusCode(500);
        }
    }

    @Override
    protected TraceMessage createEntryMessage(MethodSignature methodInfo, Object value) {
        // Casts the value to List, matching what onException hands to startSpan. Any other type
        // throws ClassCastException.
        return this.createMessageSpan(methodInfo, (List)value);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature methodInfo, Object value) {
        return this.createMessageSpanData(methodInfo, (List)value);
    }

    @Override
    protected TraceInfo getBusinessContext(Object businessContext) {
        // Delegates to parseTransaction, so a null return means no parent trace could be read from
        // the first message.
        return this.parseTransaction((List)businessContext);
    }

    @Override
    protected Sampler createSampler(Object value) {
        return this.parseSampling((List) value);
    }


}
