/*
 * Drives MQProducerInterceptor on a send join point and then MessageListenerInterceptor on a
 * consume join point that carries the same RocketMQ Message. MqContext holds the per-test trace
 * state, so it is cleared between the two sides and after each test. The listener's root
 * RocketMqMessage must then hold the transaction, parent span and span the producer wrote into the
 * message properties.
 */
package org.pelnolor.apm.extension.rocketmq;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.apache.rocketmq.common.message.Message;
import org.junit.After;
import org.junit.Test;
import org.pelnolor.apm.agent.common.context.message.RocketMqMessage;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;
import org.pelnolor.apm.extension.messaging.MqContext;

/**
 * The properties MQProducerInterceptor puts into a message (all texts) are those a listener continues the
 * trace from.
 */
public class RocketMqContextTest {

    @After
    public void clear() {
        MqContext.clear();
    }

    @Test
    public void theListenerContinuesTheSendersTrace() {
        Message message = new Message("T", new byte[0]);
        long parentSpanId = MqContext.startProducerTrace();
        JoinPointImpl send = MqContext.joinPoint("send");
        send.setArg0(message);
        MQProducerInterceptor producer = new MQProducerInterceptor();
        producer.onException(send);
        producer.onExit(send);
        // Clearing here leaves the consumer side with no trace of its own, so every value checked
        // below can only come from the message properties.
        MqContext.clear();

        JoinPointImpl consume = MqContext.joinPoint("consumeMessage");
        consume.setArg0(Collections.singletonList(message));
        new MessageListenerInterceptor().onException(consume);
        RocketMqMessage root = (RocketMqMessage) consume.getLink();
        assertEquals("tx", root.getTransactionId());
        assertEquals(parentSpanId, root.getParentSpanId());
        // The producer writes its span id as text under APM-SpanID; the listener parses it back,
        // so the number must match that text exactly.
        assertEquals(message.getProperty("APM-SpanID"), String.valueOf(root.getSpanId()));
        assertEquals(" [topic ] : T", root.getUrl());
        // One message in the consumed list gives a batch size of 1 and one transaction id in the
        // list.
        assertEquals(1, root.getBatchDealSize());
        assertEquals(1, root.getTransactionIdList().size());
    }
}
