/*
 * Gives RabbitApp.send an entry aspect, then requires that the send's amqp child span of msgType 6
 * be continued by exactly one consumer root, which comes from handleDelivery and carries
 * bufferTime.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * A traced publish to an AMQP 0-9-1 broker in the child JVM is continued by the consumer's handleDelivery.
 */
public class RabbitMqIT {

    @Test
    public void consumerContinuesTheTracedPublish() throws Exception {
        AgentRun run = new AgentRun(null, MqTraces.offlineAop("com.example.RabbitApp")).run("com.example.RabbitApp");
        assertTrue(run.output, run.output.contains("heard true"));
        String url = "amqp://guest@127\\.0\\.0\\.1:\\d+/jobs";
        List<JSONObject> consumers = MqTraces.consumersOf(run, "6", url);
        assertEquals(run.lines("JavaTraceData").toString(), 1, consumers.size());
        assertEquals("handleDelivery", consumers.get(0).getString("methodName"));
        assertTrue(consumers.get(0).getString("url").matches(url));
        assertTrue(consumers.get(0).containsKey("bufferTime"));
    }
}
