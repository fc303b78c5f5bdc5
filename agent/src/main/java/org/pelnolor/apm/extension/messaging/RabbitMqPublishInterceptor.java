/*
 * Records an outgoing RabbitMQ command as a message on the current transaction and writes trace
 * context into the command's AMQP headers. Given a root trace and a current Transaction,
 * onException gets the content header and the connection from the command and the channel by
 * reflection. It derives a host address from the connection and routing key, pushes a
 * RabbitMQUrlMessage and stores it as the join point's link. It then copies the headers map, adds
 * the APM entries and writes the copy back into BasicProperties' headers field. onExit pops the
 * message only when a link was set.
 */
package org.pelnolor.apm.extension.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ContentHeader;
import com.rabbitmq.client.impl.AMQChannel;
import com.rabbitmq.client.impl.AMQCommand;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.context.message.RabbitMQUrlMessage;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = {AccessLevel.PUBLIC}, matchClasses = "com.rabbitmq.client.impl.AMQChannel+", matchMethods = {"transmit"}, matchParams = { "(com.rabbitmq.client.impl.AMQCommand)"})
public class RabbitMqPublishInterceptor implements TraceType, FullAdvice {
    private static final AgentLogger LOG = LoggerFactory.getLogger(RabbitMqPublishInterceptor.class);
    private static final Tracer tracer = TracerFactory.getTracer();
    // The signature, the channel and argument 0 are all read in onException, matching the three
    // flags.
    private final SpanFlags config = new SpanFlags().withSignature().withThat().withArg0();


    @Override
    public void onException(JoinPoint joinPoint) {
        // Both a root trace and a current transaction are required; without either, nothing is
        // pushed and onExit finds no link.
        Trace trace = tracer.rootTrace();
        if (trace == null) {
            return;
        }
        Transaction transaction = Transaction.getCurrent();
        if (transaction == null) {
            return;
        }
        AMQCommand command = (AMQCommand) joinPoint.getArg0();
        if (command == null) {
            return;
        }
        AMQChannel channel = (AMQChannel) joinPoint.getThat();
        ContentHeader header = null;
        Connection connection = null;
        try {
            // Any failure in these reflective calls logs a warning and skips the command before
            // anything is pushed.
            Method contentHeaderMethod = AMQCommand.class.getDeclaredMethod("getContentHeader");
            header = (ContentHeader) contentHeaderMethod.invoke(command);
            Method connMethod = AMQChannel.class.getDeclaredMethod("getConnection");
            connection = (Connection) connMethod.invoke(channel);
        } catch (Exception e) {
            LOG.warn("Call method getContentHeader() failed.");
            return;
        }

        // Only a BasicProperties header has a headers map to extend, so other header types are
        // skipped.
        if (header == null || connection == null || !(header instanceof AMQP.BasicProperties)) {
            return;
        }

        // The routing key is cut out of the method's string form. With "exchange=ex,
        // routing-key=orders, mandatory=false)", start is index + 12 and the value ends at the
        // next comma, giving "orders". When the key is the last field, the closing parenthesis
        // ends it instead.
        String cmd = command.getMethod().toString();
        int offset = "routing-key=".length();
        int index = cmd.indexOf("routing-key=");
        int start = index + offset;
        int endindex = cmd.indexOf(',', start);
        if (endindex == -1) {
            endindex = cmd.indexOf(')', start);
        }

        // The connection's string form is followed directly by the routing key, with no separator.
        String hostAddress = connection.toString() + cmd.substring(start, endindex);
        MethodSignature signature = joinPoint.getSignature();
        RabbitMQUrlMessage rabbitMQUrlMessage = new RabbitMQUrlMessage(signature.getOwner(), signature.getName(), signature.getDescription(), hostAddress);
        // The link is what onExit checks to decide whether there is a message to pop.
        joinPoint.setLink(rabbitMQUrlMessage);
        transaction.pushMessage(rabbitMQUrlMessage);
        try {
            TraceInfo parentInfo = trace.getTraceInfo().getParent();
            AMQP.BasicProperties basicProperties = (AMQP.BasicProperties) header;
            // Headers are copied into a new HashMap, or a fresh one is made when none exist, so
            // the original map is never written to.
            Map<String, Object> headers = basicProperties.getHeaders();
            Map<String, Object> headersMap = null;
            if (headers == null) {
                headersMap = new HashMap<>();
                LOG.warn("headers is null");
            } else {
                headersMap = new HashMap<>(headers);
            }
            // Sampling data comes from the current trace. The transaction and span ids come from
            // the root trace's parent info, and the agent id comes from the root trace itself.
            headersMap.put("APM-Sampled", tracer.currentTrace().getSampler().getHeaderName());
            headersMap.put("APM-Sampled-Rate", tracer.currentTrace().getSampler().getHeaderValue());
            headersMap.put("APM-TransactionID", parentInfo.getName());
            headersMap.put("APM-SpanID", parentInfo.getId());
            headersMap.put("APM-pSpanID", parentInfo.getSequence());
            headersMap.put("APM-AgentID", trace.getTraceId());
            headersMap.put("APM-Flags", (short) 0);
            headersMap.put("hostAddress", hostAddress);
            headersMap.put("bufferStartTime", rabbitMQUrlMessage.getStartTime() * 1000000L);

            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("RabbitMQ setHeader==>HTTP_TRACE_ID:{}, HTTP_SPAN_ID:{}, HTTP_PARENT_SPAN_ID:{},HTTP_AGENT_ID:{}", parentInfo.getName(), parentInfo.getId(), parentInfo.getSequence(), trace.getTraceId());
            }
            // The copy replaces the headers field directly, so the properties object on the
            // command refers to the extended map. A failure here is only logged, and the message
            // pushed above stays on the transaction.
            Field field = AMQP.BasicProperties.class.getDeclaredField("headers");
            field.setAccessible(true);
            field.set(basicProperties, headersMap);
        } catch (Exception e) {
            LOG.error("Set field[headers] failed.", e);
        }
    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        Link link = joinPoint.getLink();
        if (link == null) {
            return;
        }
        RabbitMQUrlMessage rabbitMQUrlMessage = (RabbitMQUrlMessage) link;
        rabbitMQUrlMessage.getNext();
        // This balances the pushMessage from onException for the same join point.
        Transaction.getCurrent().popMessage();
    }

    @Override
    public SpanFlags getFlags() {
        return this.config;
    }
}
