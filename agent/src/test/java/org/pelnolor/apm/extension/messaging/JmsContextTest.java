/*
 * Sends a javax.jms.Message backed by a map through JmsProducerAdvice, inside a trace started by
 * MqContext. It then clears the thread, hands the same message to JmsListenerAdvice and inspects
 * the link left on the join point. Because the thread is cleared in between, the map is the only
 * channel between the two sides. The assertions therefore show which properties the producer
 * writes and how the listener reads them back. The second test fills the map by hand with an
 * unsampled decision.
 */
package org.pelnolor.apm.extension.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import org.junit.After;
import org.junit.Test;
import org.pelnolor.apm.agent.common.context.message.AsyncMessage;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

/**
 * The properties JmsProducerAdvice writes into a message are those the listener continues the trace from; an
 * unsampled decision travels too and the listener then records no transaction.
 */
public class JmsContextTest {

    @After
    public void clear() {
        // Each test may leave a trace on this thread, so the tracer is cleared after every test.
        MqContext.clear();
    }

    @Test
    public void theListenerContinuesTheSendersTrace() {
        Map<Object, Object> properties = new HashMap<Object, Object>();
        Message message = message(properties);
        // The producer's span id comes back as the listener's parent span id.
        long parentSpanId = MqContext.startProducerTrace();
        JoinPointImpl send = MqContext.joinPoint("send");
        send.setArg0(new Object() {
            public String toString() {
                return "queue://orders";
            }
        });
        send.setArg1(message);
        JmsProducerAdvice producer = new JmsProducerAdvice();
        // Both producer hooks run on the same join point, entry first, then exit.
        producer.onException(send);
        producer.onExit(send);
        // After this the listener starts from an empty thread and can learn the trace only from
        // the message properties.
        MqContext.clear();

        JoinPointImpl onMessage = MqContext.joinPoint("onMessage");
        onMessage.setArg0(message);
        new JmsListenerAdvice().onException(onMessage);
        // The listener leaves its root message as the join point's link.
        TraceMessage root = (TraceMessage) onMessage.getLink();
        assertEquals("tx", root.getTransactionId());
        assertEquals(parentSpanId, root.getParentSpanId());
        // The span id the producer stored in the map becomes the listener's own span id.
        assertEquals(properties.get("APM-SpanID"), root.getSpanId());
        assertEquals("jms://orders", root.getUrl());
        // Message type "5" is expected for JMS; the RabbitMQ consumer reports "6".
        assertEquals("5", root.getMsgType());
    }

    @Test
    public void anUnsampledMessageStartsNoTransaction() {
        Map<Object, Object> properties = new HashMap<Object, Object>();
        // Values in the types the listener reads back: text as String, span ids as Long, flags as
        // Short.
        properties.put("APM-Sampled", "APM-False-Sampling");
        properties.put("APM-Sampled-Rate", "0.5");
        properties.put("APM-TransactionID", "tx");
        properties.put("APM-SpanID", 7L);
        properties.put("APM-pSpanID", 5L);
        properties.put("APM-Flags", (short) 0);
        JoinPointImpl onMessage = MqContext.joinPoint("onMessage");
        onMessage.setArg0(message(properties));
        new JmsListenerAdvice().onException(onMessage);
        // An unsampled decision gives an AsyncMessage link instead of a TraceMessage, and the
        // current trace reports itself unsampled.
        assertTrue(onMessage.getLink() instanceof AsyncMessage);
        assertFalse(TracerFactory.getTracer().currentTrace().isSampled());
    }

    /**
     * A Message whose properties live in the map: set*Property puts, get*Property gets.
     */
    private static Message message(final Map<Object, Object> properties) {
        // A dynamic proxy stands in for the JMS interface, so no broker classes are needed.
        return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class[] {Message.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // A method whose name begins with "set" stores args[1] under args[0];
                        // every other method returns the map's value for args[0].
                        return method.getName().startsWith("set") ? properties.put(args[0], args[1]) : properties.get(args[0]);
                    }
                });
    }
}
