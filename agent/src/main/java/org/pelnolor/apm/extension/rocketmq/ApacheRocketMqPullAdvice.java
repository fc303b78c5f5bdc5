/*
 * Traces a pull on an org.apache RocketMQ pull consumer as an entry span, using the same flow as
 * the com.alibaba client. Once pull or pullBlockIfNotFound returns, onExit takes the found
 * messages, reads the first message's "url" property and passes the whole list to startSpan. The
 * overridden hooks each get that list back as an Object and cast it to List. Parent context and
 * sampling come from the first message's APM-* properties, and the span data summarises the whole
 * batch. Exceptions only set status 500, because onException is a no-op.
 */
package org.pelnolor.apm.extension.rocketmq;

import java.util.List;

import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.common.message.Message;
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

@AdvicePointCut(
        matchModifiers = {AccessLevel.PUBLIC},
        matchReturnTypes = {"org.apache.rocketmq.client.consumer.PullResult+"},
        matchClasses = {"org.apache.rocketmq.client.consumer.MQPullConsumer+"},
        matchMethods = {"pullBlockIfNotFound", "pull"},
        matchParams = {"(..)"},nest=true)
public class ApacheRocketMqPullAdvice extends AbstractEntrySpanAdvice {
    private static final AgentLogger logger = LoggerFactory.getLogger(ApacheRocketMqPullAdvice.class);

    public ApacheRocketMqPullAdvice() {
        // onExit reads the pull result, and addEntryArgs and addSpanArgs read the exception.
        this.config.withReturnObject().withException();
    }

    // No-op, so a throwing pull records nothing through this hook.
    @Override
    public void onException(JoinPoint joinPoint) {

    }

    @Override
    public void onExit(JoinPoint joinPoint){
        Object returnVal = joinPoint.getReturnObject();
        if (returnVal != null && returnVal instanceof PullResult){
            List list = ((PullResult) returnVal).getMsgFoundList();
            // Returns early, with no span and no super.onExit, when the pull found nothing or the
            // first element is null. Later elements are not checked here.
            if (list == null || list.isEmpty()) {
                return;
            }
            Object temp = list.get(0);
            if (temp == null) {
                return;
            }
            Message msg = (Message)temp;
            String url = null;
            // A failure reading the property skips tracing for this pull entirely.
            try {
                url = msg.getProperty("url");
            } catch (Exception e) {
                logger.error("failed to get jms url", e);
                return;
            }

            // The list given here must reach the hooks below, which all cast their message
            // argument to List.
            startSpan(joinPoint, url, list);

            // Reached only after startSpan, and only when messages were found.
            super.onExit(joinPoint);
        }
    }

    // Only the first message's sampling flag and rate are used. onExit has ensured that this
    // element exists and is non-null.
    protected Sampler parseSampling(List list) {
        Message msg = (Message)list.get(0);

        String propValue = msg.getProperty("APM-Sampled");
        String rateValue = msg.getProperty("APM-Sampled-Rate");

        return createSampler(propValue, rateValue);
    }

    @Override
    protected boolean isBusinessSampled() {
        return true;
    }

    // Returns null when the first message has no APM-TransactionID. It also returns null, through
    // the catch, when any of the three numeric properties is absent or unparsable. For instance,
    // APM-Flags holding "abc" makes parseShort throw, so no context is returned.
    protected TraceInfo parseSpanContext(List list) {
        try {
            Message msg = (Message)list.get(0);
            String transactionId = msg.getProperty("APM-TransactionID");
            if (transactionId == null)
                return null;

            long parentSpanId = Long.parseLong(msg.getProperty("APM-pSpanID"));
            long spanId = Long.parseLong(msg.getProperty("APM-SpanID"));
            short flags = Short.parseShort(msg.getProperty("APM-Flags"));
            return tracer.createTraceInfo(transactionId, parentSpanId, spanId, flags);
        } catch (Exception e) {
            logger.error("Get rocketmq property failed.", e);
            return null;
        }
    }

    @Override
    protected MessageType getSpanType() {
        return MessageType.RocketMqMessage;
    }

    // Every message counts toward the batch size, but only those with a bufferStartTime property
    // add a transaction entry. For example, four messages with one bufferStartTime give a batch
    // size of 4 and one entry. A message without a transaction ID adds a null ID. An unparsable
    // bufferStartTime throws out of this method.
    protected TraceMessage buildSpanData(MethodSignature signature, List msgs) {
        RocketMqMessage rocketMqMessage = new RocketMqMessage(signature.getOwner(), signature.getName(), signature.getDescription());
        rocketMqMessage.setBatchDealSize(msgs.size());
        for (int i=0; i<msgs.size(); i++) {
            // 增加事务ID
            Message msg = (Message)msgs.get(i);
            if (msg instanceof Message && msg!=null) {
                if(msg.getProperty("bufferStartTime")!=null){
                    String transactionId = msg.getProperty("APM-TransactionID");
                    Long bufferStartTime = Long.parseLong(msg.getProperty("bufferStartTime"));
                    rocketMqMessage.addTransactionId(transactionId,bufferStartTime);
                }
            }
        }

        return rocketMqMessage;
    }

    // Builds the span message exactly like the entry message.
    protected EndPointMessage buildSpan(MethodSignature signature, List message) {
        return buildSpanData(signature, message);
    }

    // Sets status 500 on the entry message when the joinpoint holds an exception. The cast is
    // valid because createEntryMessage builds a RocketMqMessage.
    @Override
    protected void addEntryArgs(JoinPoint joinPoint, TraceMessage entryMsg) {
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Set Status Code 500.", joinPoint.getException());
            }

            RocketMqMessage rocketMqMessage = (RocketMqMessage) entryMsg;
            rocketMqMessage.setStatusCode(500);
        }
    }

    // Does the same for the span message, also built as a RocketMqMessage.
    @Override
    protected void addSpanArgs(JoinPoint joinPoint, EndPointMessage spanMsg) {
        if (joinPoint.getException() != null) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Set Status Code 500.", joinPoint.getException());
            }

            RocketMqMessage rocketMqMessage = (RocketMqMessage) spanMsg;
            rocketMqMessage.setStatusCode(500);
        }
    }

    // These hooks cast their Object argument to List, so a non-List argument throws
    // ClassCastException.
    @Override
    protected TraceMessage createEntryMessage(MethodSignature methodSignature, Object message) {
        return buildSpanData(methodSignature, (List) message);
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature methodSignature, Object message) {
        return buildSpan(methodSignature, (List) message);
    }

    @Override
    protected TraceInfo getBusinessContext(Object message) {
        return parseSpanContext((List) message);
    }

    @Override
    protected Sampler createSampler(Object message) {
        return parseSampling((List) message);
    }


}
