package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONArray;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * Reads the traces of a JMS, RabbitMQ or RocketMQ run: the traced send with its producer spans, and the consumer
 * traces that continue it.
 */
class MqTraces {

    static String offlineAop(String mainClass) {
        return "<aspects><aspect adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\" matchClass=\""
                + mainClass + "\" matchMethod=\"send\" matchParam=\"(..)\"/></aspects>";
    }

    /**
     * The roots of msgType, of the traced send's consumers and of the others.
     */
    static List<JSONObject> rootsOf(AgentRun run, String msgType) {
        List<JSONObject> roots = new ArrayList<JSONObject>();
        for (String line : run.lines("JavaTraceData")) {
            JSONObject root = JSON.parseObject(line).getJSONObject("DefaultMessage");
            if (msgType.equals(root.getString("msgType"))) {
                roots.add(root);
            }
        }
        return roots;
    }

    /**
     * Asserts the producer trace (entry root "send", msgType 9, with a child of msgType and url) and returns the consumer traces
     * (roots of msgType) that continue it; url is a pattern: same transaction, the producer root as parent span.
     */
    static List<JSONObject> consumersOf(AgentRun run, String msgType, String url) {
        JSONObject producer = null;
        for (JSONObject root : rootsOf(run, "9")) {
            if ("send".equals(root.getString("url"))) {
                producer = root;
            }
        }
        assertTrue(run.output, producer != null);
        JSONObject span = null;
        JSONArray children = producer.getJSONArray("children");
        for (int i = 0; i < children.size(); i++) {
            if (children.getJSONObject(i).getString("url").matches(url)) {
                span = children.getJSONObject(i);
            }
        }
        assertTrue(producer.toJSONString(), span != null);
        assertEquals(msgType, span.getString("msgType"));
        List<JSONObject> consumers = new ArrayList<JSONObject>();
        for (JSONObject root : rootsOf(run, msgType)) {
            if (producer.getString("transactionId").equals(root.getString("transactionId"))
                    && producer.getLongValue("spanId") == root.getLongValue("parentSpanId")) {
                consumers.add(root);
            }
        }
        return consumers;
    }
}
