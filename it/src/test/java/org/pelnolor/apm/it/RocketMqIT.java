package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONArray;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * A traced RocketMQ send through a name server and broker in the child JVM is continued by a push listener,
 * a pull and a pull callback, each with the Apache 4.x and the Alibaba 3.x client; a message without the agent's
 * properties before it starts fresh traces and stops none.
 */
public class RocketMqIT {

    @Test
    public void listenersPullsAndCallbacksContinueTheTracedSend() throws Exception {
        AgentRun run = new AgentRun(null, MqTraces.offlineAop("com.example.RocketApp"))
                .jvmArg("-Drocketmq.client.logUseSlf4j=true").run("com.example.RocketApp");
        assertTrue(run.output, run.output.contains("heard true"));
        List<JSONObject> consumers = MqTraces.consumersOf(run, "11", "rocketmq://127\\.0\\.0\\.1:9876 \\[topic \\] : T");
        assertEquals(run.lines("JavaTraceData").toString(), 6, consumers.size());
        for (JSONObject consumer : consumers) {
            assertEquals("rocketmq://127.0.0.1:9876 [topic ] : T", consumer.getString("url"));
            assertEquals(1, consumer.getIntValue("batchDealSize"));
            assertEquals(consumer.getString("transactionId"),
                    consumer.getJSONArray("transactionIdList").getJSONObject(0).getString("transactionId"));
        }
        // the message sent outside the trace: a fresh root on each listener's consume thread, before the traced one,
        // and in each mixed batch of a pull callback, whose list holds the traced message only
        List<JSONObject> fresh = MqTraces.rootsOf(run, "11");
        fresh.removeAll(consumers);
        assertEquals(fresh.toString(), 4, fresh.size());
        for (JSONObject root : fresh) {
            JSONArray listed = root.getJSONArray("transactionIdList");
            if ("onSuccess".equals(root.getString("methodName"))) {
                assertEquals(2, root.getIntValue("batchDealSize"));
                assertEquals(root.toString(), 1, listed.size());
                assertEquals(consumers.get(0).getString("transactionId"), listed.getJSONObject(0).getString("transactionId"));
            } else {
                assertEquals("consumeMessage", root.getString("methodName"));
                assertTrue(root.toString(), listed == null || listed.isEmpty());
            }
        }
    }
}
