/*
 * Runs com.example.Orders with handle as the entry and step and place as spans, then checks the
 * emitted trees, the limits, the business id and the URL records. root(run, index) reads the
 * DefaultMessage of the index-th JavaTraceData line in output order. Each test builds its runs
 * with the shared AOP and its own settings.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONArray;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * The entry point com.example.Orders.handle of offline-aop.xml, with step and place as its spans.
 */
public class TraceIT {

    /**
     * Holds exactly one entry aspect plus the two custom endpoint aspects.
     */
    private static final String AOP = "<aspects>"
            + "<aspect adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\" matchClass=\"com.example.Orders\" matchMethod=\"handle\" matchParam=\"(..)\"/>"
            + "<aspect adviceClass=\"org.pelnolor.apm.agent.common.CustomEndpointAdviceImpl\" matchClass=\"com.example.Orders\" matchMethod=\"step\" matchParam=\"(..)\"/>"
            + "<aspect adviceClass=\"org.pelnolor.apm.agent.common.CustomEndpointAdviceImpl\" matchClass=\"com.example.Orders\" matchMethod=\"place\" matchParam=\"(..)\"/>"
            + "</aspects>";

    /**
     * Throws IndexOutOfBoundsException when fewer trace lines were emitted.
     */
    private static JSONObject root(AgentRun run, int index) {
        return JSON.parseObject(run.lines("JavaTraceData").get(index)).getJSONObject("DefaultMessage");
    }

    @Test
    public void oneTraceWithItsSpanTreeIdsTimesAndLimits() throws Exception {
        AgentRun run = new AgentRun("{\"consoleLogEnabled\": true, \"transactionMaxLimit\": 3, \"transactionMaxCount\": 3}",
                AOP).run("com.example.Orders", "2", "1");
        // Two traces of one transaction must be told apart by spanId or parentSpanId.
        assertEquals(run.output, 2, run.lines("JavaTraceData").size());
        JSONObject root = root(run, 0);
        assertEquals("9", root.getString("msgType"));
        assertEquals("handle", root.getString("url"));
        assertEquals("1.0", root.getString("sampleRate"));
        // interval must be positive, while CPU and GC time may be zero.
        assertTrue(root.getLong("interval") > 0 && root.getLong("cpuTime") >= 0 && root.getLong("gcTime") >= 0);
        JSONObject other = root(run, 1);
        assertEquals(root.getString("transactionId"), other.getString("transactionId"));
        assertTrue(root.getLongValue("spanId") != other.getLongValue("spanId")
                || root.getLongValue("parentSpanId") != other.getLongValue("parentSpanId"));
        // depth 3: handle > step(3) > step(2); place is over the count of 3, step(1) and step(0) over the depth
        JSONArray children = root.getJSONArray("children");
        assertEquals(1, children.size());
        JSONObject step = children.getJSONObject(0);
        assertEquals("step", step.getString("methodName"));
        // Neither node may carry a next key.
        assertTrue(!root.containsKey("next") && !step.containsKey("next"));
        // The outer step encloses its child, so its interval is at least the child's.
        assertTrue(step.getLong("interval") >= step.getJSONArray("children").getJSONObject(0).getLong("interval"));
        // The deepest kept step has an empty children array.
        assertEquals(0, step.getJSONArray("children").getJSONObject(0).getJSONArray("children").size());
        assertTrue(run.output.contains("Skipping OverLimit message"));
    }

    @Test
    public void theBusinessIdIsTheConfiguredArgumentOrReturnValue() throws Exception {
        // The JSON is left open so that the idIndex value closes it. With idIndex 1 the business
        // id is the argument A-0, and with 0 it is the return value R-A-0.
        String settings = "{\"className\": \"com.example.Orders\", \"methodName\": \"place\", \"idIndex\": ";
        AgentRun run = new AgentRun(settings + "1}", AOP).run("com.example.Orders", "1", "1");
        assertEquals(run.output, "A-0", root(run, 0).getString("businessId"));
        run = new AgentRun(settings + "0}", AOP).run("com.example.Orders", "1", "1");
        assertEquals(run.output, "R-A-0", root(run, 0).getString("businessId"));
    }

    @Test
    public void underLoadUnsampledRequestsArriveAsUrlRecords() throws Exception {
        // With one row of 50 columns, at least one handled request must arrive as a UrlRecordData
        // line rather than a full trace.
        AgentRun run = new AgentRun("{\"messageRow\": 1, \"messageColumn\": 50}", AOP).run("com.example.Orders", "100", "4");
        List<String> records = run.lines("UrlRecordData");
        assertTrue(run.output, records.size() > 0);
        JSONObject record = JSON.parseObject(records.get(0)).getJSONObject("UrlRecordMessage");
        assertEquals("handle", record.getString("url"));
        assertEquals("9", record.getString("msgType"));
    }
}
