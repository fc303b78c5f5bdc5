/*
 * Builds AMQP BasicProperties around a header map, hands them to
 * RabbitMqConsumerAdvice.onException as the third argument, and reads the TraceMessage it links
 * onto the join point. deliver adds the headers every case needs, so each test sets only what
 * differs. The tracer is cleared after each test.
 */
package org.pelnolor.apm.extension.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.LongStringHelper;

/**
 * handleDelivery continues the trace from the headers in the form they arrive (texts as LongString, span ids
 * Long, flags Short), the sampling header carrying the sampler's header name as RabbitMqPublishInterceptor writes it;
 * without a transaction id it starts a trace of its own, and a trace that fails to start is not left behind.
 */
public class RabbitMqConsumerTest {

    @After
    public void clear() {
        MqContext.clear();
    }

    @Test
    public void theConsumerContinuesThePublishersTrace() {
        Map<String, Object> headers = new HashMap<String, Object>();
        // Text headers arrive as LongString, not String, so they are built the same way here.
        headers.put("APM-Sampled-Rate", LongStringHelper.asLongString("1.0"));
        headers.put("APM-TransactionID", LongStringHelper.asLongString("tx"));
        headers.put("APM-SpanID", 7L);
        headers.put("APM-pSpanID", 5L);
        headers.put("APM-Flags", (short) 0);
        // With a transaction id present, the consumer continues that trace instead of starting
        // one.
        TraceMessage root = deliver(headers);
        assertEquals("tx", root.getTransactionId());
        // The parent span 5 and span 7 are copied from the headers unchanged.
        assertEquals(5L, root.getParentSpanId());
        assertEquals(7L, root.getSpanId());
        // The url is taken from the hostAddress header that deliver adds.
        assertEquals("amqp://guest@127.0.0.1:5672/jobs", root.getUrl());
        assertEquals("6", root.getMsgType());
    }

    @Test
    public void aMessageWithoutTransactionIdStartsAFreshTrace() {
        TraceMessage root = deliver(new HashMap<String, Object>());
        assertEquals("amqp://guest@127.0.0.1:5672/jobs", root.getUrl());
        // With no transaction id the url still comes from hostAddress, but the id is a new one,
        // not "tx".
        assertNotEquals("tx", root.getTransactionId());
    }

    @Test
    public void aTraceThatFailsToStartLeavesNothingOnTheThread() {
        Map<String, Object> headers = new HashMap<String, Object>();
        // bufferStartTime as a LongString instead of a number; putIfAbsent in deliver keeps it,
        // and the trace is expected not to start.
        headers.put("bufferStartTime", LongStringHelper.asLongString("1500"));
        assertNull(deliver(headers));
        // Neither the tracer nor Transaction may keep anything from the failed start.
        assertNull(TracerFactory.getTracer().currentTrace());
        assertNull(Transaction.getCurrent());
    }

    private static TraceMessage deliver(Map<String, Object> headers) {
        // These two headers are overwritten on every call; APM-Sampled holds the true sampler's
        // header name.
        headers.put("APM-Sampled", LongStringHelper.asLongString("APM-True-Sampling"));
        headers.put("hostAddress", LongStringHelper.asLongString("amqp://guest@127.0.0.1:5672/jobs"));
        // The millisecond clock is scaled by 1,000,000, and the value is added only when a test
        // has not set its own.
        headers.putIfAbsent("bufferStartTime", System.currentTimeMillis() * 1000000L);
        JoinPointImpl delivery = MqContext.joinPoint("handleDelivery");
        // Properties are arg2 because they are handleDelivery's third parameter, after the
        // consumer tag and envelope.
        delivery.setArg2(new AMQP.BasicProperties.Builder().headers(headers).build());
        new RabbitMqConsumerAdvice().onException(delivery);
        // The cast returns null when no link was set, which the failure test relies on.
        return (TraceMessage) delivery.getLink();
    }
}
