/*
 * Stamps each outgoing RocketMQ message with the current trace's propagation properties and
 * records a send span for it. onException needs an active root trace and a current Transaction. It
 * builds a url from the producer's name-server address and the message topic, pushes a
 * RocketMqUrlMessage onto the transaction and stores it as the join point's link. It then writes
 * the sampler pair, span ids, agent id, flags, url and bufferStartTime as message properties, the
 * names the consumer interceptors read back. onExit pops the message again, but only when a link
 * was set.
 */
package org.pelnolor.apm.extension.rocketmq;

import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageAccessor;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.context.message.RocketMqUrlMessage;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * mq生产者拦截器.
 * <p>
 * </p>
 */
@AdvicePointCut(
        matchModifiers = AccessLevel.PUBLIC,
        matchClasses = {
                "org.apache.rocketmq.client.producer.MQProducer+"
        },
        matchMethods = {
                "send",
                "sendOneway",
                "sendMessageInTransaction"
        },
        matchParams = "(..)"
)
public final class MQProducerInterceptor implements TraceType, FullAdvice {

    private static final AgentLogger LOG = LoggerFactory
            .getLogger(MQProducerInterceptor.class);
    private static final Tracer CONTEXT_MANAGER = TracerFactory.getTracer();
    // Requests the signature, target and first argument, the three values onException reads via
    // getSignature, getThat and getArg0.
    private final SpanFlags AGENT_CONFIG = new SpanFlags()
            .withSignature()
            .withThat()
            .withArg0();

    @Override
    public void onException(JoinPoint joinPoint) {
        // Without a root trace or a current transaction there is nothing to attach to, so the send
        // is neither recorded nor stamped.
        Trace trace = CONTEXT_MANAGER.rootTrace();
        if (trace == null) {
            return;
        }
        Transaction transaction = Transaction
                .getCurrent();
        if (transaction == null) {
            return;
        }

        // Treats the first argument as a Message. A null one is ignored, and another type throws
        // ClassCastException at the cast.
        Message message = (Message) joinPoint.getArg0();

        if (message == null) {
            return;
        }
        // Stays empty when the target is not a ClientConfig, leaving the url with no address part.
        String address = "";

        if (joinPoint.getThat() instanceof ClientConfig) {
            ClientConfig client = ((ClientConfig) joinPoint.getThat());
            address = "rocketmq://" + client.getNamesrvAddr();
        }

        String url = address + " [topic ] : " + message.getTopic();
        if (AgentConfig.isDebugLogEnabled()) {
            LOG.debug("rocketmq url:" + url);
        }

        MethodSignature methodInfo = joinPoint.getSignature();
        RocketMqUrlMessage log = new RocketMqUrlMessage(
                methodInfo.getOwner(),
                methodInfo.getName(),
				methodInfo.getDescription(),
                url
        );

        // The link is set and the message pushed before the header writes, so a failure inside the
        // try still leaves something for onExit to pop.
        joinPoint.setLink(log);
        transaction.pushMessage(log);

        try {
            // The parent of the root trace's info supplies name, id and sequence. These become
            // APM-TransactionID, APM-SpanID and APM-pSpanID, which consumers parse as transaction
            // id, span id and parent span id. If a later call throws, the message keeps only the
            // properties set before it.
            TraceInfo traceInfo = trace.getTraceInfo().getParent();

            MessageAccessor.putProperty(message, "APM-Sampled", CONTEXT_MANAGER.currentTrace().getSampler().getHeaderName());
            MessageAccessor.putProperty(message, "APM-Sampled-Rate", CONTEXT_MANAGER.currentTrace().getSampler().getHeaderValue());

            MessageAccessor.putProperty(message, "APM-TransactionID", traceInfo.getName());
            MessageAccessor.putProperty(message, "APM-SpanID", String.valueOf(traceInfo.getId()));
            MessageAccessor.putProperty(message, "APM-pSpanID", String.valueOf(traceInfo.getSequence()));
            MessageAccessor.putProperty(message, "APM-AgentID", trace.getTraceId());
            // Flags are always "0", which consumers parse with Short.parseShort into 0.
            MessageAccessor.putProperty(message, "APM-Flags", String.valueOf(0));

            MessageAccessor.putProperty(message, "url", url);
            // The span start time is multiplied by 1,000,000, so a start time of 1700 becomes
            // "1700000000". Consumers parse it back as a long and pair it with the transaction id.
            MessageAccessor.putProperty(message, "bufferStartTime", String.valueOf(log.getStartTime()*1000L*1000L));
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("RocketMqMessage setProperty==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}",
                        traceInfo.getName(), traceInfo.getId(), traceInfo.getSequence(),trace.getTraceId());
            }
        } catch (Exception e) {
            // Header failures are logged and not rethrown, so they never surface from the
            // intercepted send.
            LOG.error("Set rocketmq header failed." , e);
        }

    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        Link link = joinPoint.getLink();
        // A null link means onException returned before pushing, so there is nothing to pop and
        // the transaction stack stays balanced.
        if (link == null) {
            return;
        }

        RocketMqUrlMessage log = (RocketMqUrlMessage) link;
        log.getNext();

        // Pops the top of the current transaction, which is expected to be the message pushed in
        // onException.
        Transaction.getCurrent().popMessage();
    }

    @Override
    public SpanFlags getFlags() {
        return AGENT_CONFIG;
    }
}
