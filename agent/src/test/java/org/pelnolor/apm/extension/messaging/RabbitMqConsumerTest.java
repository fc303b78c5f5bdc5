package org.pelnolor.apm.extension.messaging;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.LongStringHelper;

/**
 * Job 37: handleDelivery continues the trace from the headers in the form they arrive (texts as LongString, span ids
 * Long, flags Short), the sampling header carrying the sampler's header name as RabbitMqPublishInterceptor writes it.
 */
public class RabbitMqConsumerTest {

    @After
    public void clear() {
        MqContext.clear();
    }

    @Test
    public void theConsumerContinuesThePublishersTrace() {
        Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("APM-Sampled", LongStringHelper.asLongString("APM-True-Sampling"));
        headers.put("APM-Sampled-Rate", LongStringHelper.asLongString("1.0"));
        headers.put("APM-TransactionID", LongStringHelper.asLongString("tx"));
        headers.put("APM-SpanID", 7L);
        headers.put("APM-pSpanID", 5L);
        headers.put("APM-Flags", (short) 0);
        headers.put("hostAddress", LongStringHelper.asLongString("amqp://guest@127.0.0.1:5672/jobs"));
        headers.put("bufferStartTime", System.currentTimeMillis() * 1000000L);
        JoinPointImpl delivery = MqContext.joinPoint("handleDelivery");
        delivery.setArg2(new AMQP.BasicProperties.Builder().headers(headers).build());
        new RabbitMqConsumerAdvice().onException(delivery);
        TraceMessage root = (TraceMessage) delivery.getLink();
        assertEquals("tx", root.getTransactionId());
        assertEquals(5L, root.getParentSpanId());
        assertEquals(7L, root.getSpanId());
        assertEquals("amqp://guest@127.0.0.1:5672/jobs", root.getUrl());
        assertEquals("6", root.getMsgType());
    }
}
