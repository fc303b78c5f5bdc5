package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * A traced JMS send to an ActiveMQ broker in the child JVM is continued by the MessageListener and by receive;
 * a message without the agent's properties before it starts a fresh trace and stops none.
 */
public class JmsIT {

    @Test
    public void listenerAndReceiveContinueTheTracedSend() throws Exception {
        AgentRun run = new AgentRun(null, MqTraces.offlineAop("com.example.JmsApp")).run("com.example.JmsApp");
        assertTrue(run.output, run.output.contains("heard true"));
        List<JSONObject> consumers = MqTraces.consumersOf(run, "5", "jms://orders");
        assertEquals(run.lines("JavaTraceData").toString(), 2, consumers.size());
        for (JSONObject consumer : consumers) {
            String url = "onMessage".equals(consumer.getString("methodName")) ? "jms://orders" : "jms://receipts";
            assertEquals(url, consumer.getString("url"));
            assertTrue(consumer.containsKey("bufferTime"));
        }
        // the order sent outside the trace, heard first on the same listener thread, gives a fresh root
        List<JSONObject> fresh = MqTraces.rootsOf(run, "5");
        fresh.removeAll(consumers);
        assertEquals(fresh.toString(), 1, fresh.size());
        assertEquals("onMessage", fresh.get(0).getString("methodName"));
    }
}
