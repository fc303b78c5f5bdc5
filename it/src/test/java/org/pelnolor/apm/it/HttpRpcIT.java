/*
 * Runs the example web, REST and RPC programs under the agent and reads their JavaTraceData lines,
 * with each trace's root found by url. Each test first sets the shared run field, either through
 * run(main, args) or directly, because root, clientSpanContinuedBy and the Dubbo loop all read
 * that run's lines. A client call is checked by walking filter, then servlet, then span, through
 * child. Trace continuation always means two things: the same transactionId, and the called root's
 * parentSpanId equal to the calling root's spanId.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * HTTP and RPC entries start a trace and answer with APM-* headers; client calls made inside a traced
 * request are spans that carry the trace to the called service, whose trace continues it.
 */
public class HttpRpcIT {

    /**
     * Set by each test before any helper reads it. JUnit 4 makes a new instance for each test
     * method, so one test's run never reaches another.
     */
    private AgentRun run;

    /**
     * Uses no settings and no aspects. The assertion passes the program's output as its message,
     * so a failing exit code shows what the program printed.
     */
    private void run(String main, String... args) throws Exception {
        run = new AgentRun(null, null).run(main, args);
        assertEquals(run.output, 0, run.exitCode);
    }

    /** The root message of the trace whose url is given, null if none. */
    private JSONObject root(String url) {
        for (String line : run.lines("JavaTraceData")) {
            JSONObject root = JSON.parseObject(line).getJSONObject("DefaultMessage");
            if (url.equals(root.getString("url"))) {
                return root;
            }
        }
        return null;
    }

    /**
     * Takes only the first child, so callers depend on the span they want being first.
     */
    private static JSONObject child(JSONObject message) {
        return message.getJSONArray("children").getJSONObject(0);
    }

    /** The client span under the servlet under the filter of the calling request, and the called trace. */
    private JSONObject clientSpanContinuedBy(String caller, String called, String status) {
        JSONObject root = root(caller);
        JSONObject span = child(child(root));
        assertEquals("1", span.getString("msgType"));
        assertTrue(span.getString("url"), span.getString("url").matches("http://127\\.0\\.0\\.1:\\d+" + called));
        assertEquals(status, span.getString("statusCode"));
        // The called trace continues the caller's root, not the client span.
        assertContinues(root, root(called));
        return span;
    }

    private void assertContinues(JSONObject caller, JSONObject called) {
        assertEquals(caller.getString("transactionId"), called.getString("transactionId"));
        assertEquals(caller.getLong("spanId"), called.getLong("parentSpanId"));
    }

    @Test
    public void servletRequestsAreRootsWithHeadersAndStatus() throws Exception {
        // For /hello@t-1, the response and the root must carry transactionId t-1, spanId 7 and
        // parentSpanId 3.
        run("com.example.Web", "/hello@t-1", "/err", "/boom", "/a.css");
        // (?s) lets .* cross newlines, because matches must cover the whole output.
        assertTrue(run.output, run.output.matches("(?s).*response /hello 200 t-1 \\S+@\\S+:\\d+ 7 3\n.*"));
        assertTrue(run.output.contains("response /a.css 200 null null null null"));
        JSONObject hello = root("/hello");
        assertEquals("0", hello.getString("msgType"));
        assertEquals("t-1", hello.getString("transactionId"));
        assertEquals(7L, (long) hello.getLong("spanId"));
        assertEquals(3L, (long) hello.getLong("parentSpanId"));
        assertEquals("com.example.Web$Filter", hello.getString("className"));
        assertEquals("com.example.Web", child(hello).getString("className"));
        assertEquals(404, (int) root("/err").getInteger("statusCode"));
        assertEquals(500, (int) root("/boom").getInteger("statusCode"));
        // The 404 response repeats the transaction id of its own trace.
        assertTrue(run.output.contains("response /err 404 " + root("/err").getString("transactionId") + " "));
        assertNull(root("/a.css"));
    }

    @Test
    public void resteasyNettyRequestIsARootWithHeaders() throws Exception {
        run("com.example.Rest");
        assertTrue(run.output, run.output.matches("(?s).*response 200 r-1 \\S+@\\S+:\\d+ 7\n.*"));
        JSONObject ping = root("/ping");
        assertEquals("0", ping.getString("msgType"));
        assertEquals("r-1", ping.getString("transactionId"));
        assertEquals(3L, (long) ping.getLong("parentSpanId"));
    }

    @Test
    public void httpUrlConnectionCallIsASpanAndTheCalledServletContinuesIt() throws Exception {
        run("com.example.Web", "/url");
        clientSpanContinuedBy("/url", "/hello", "200");
        // The called handler prints the caller's transaction id and the sampling header it
        // received.
        assertTrue(run.output.contains("seen /hello " + root("/url").getString("transactionId") + " APM-True-Sampling"));
    }

    @Test
    public void httpClient4CallsCarryTheTrace() throws Exception {
        run("com.example.Web", "/hc4");
        // The first client span is the synchronous call to /err with status 404.
        clientSpanContinuedBy("/hc4", "/err", "404");
        assertTrue(run.output.contains("async HTTP/1.1 200"));
        assertContinues(root("/hc4"), root("/hello"));
    }

    @Test
    public void httpClient3CallIsASpanAndCarriesTheTrace() throws Exception {
        run("com.example.Web", "/hc3");
        clientSpanContinuedBy("/hc3", "/hello", "200");
    }

    @Test
    public void dubboProviderContinuesTheConsumersTrace() throws Exception {
        // Dubbo 2.6 defines its generated classes through ClassLoader.defineClass
        run = new AgentRun("{\"consoleLogEnabled\": true}", null).jvmArg("--add-opens=java.base/java.lang=ALL-UNNAMED")
                .run("com.example.Web", "/dubbo");
        assertTrue(run.output, run.output.contains("dubbo hello web"));
        // the read-only event the provider sends as it shuts down is no invocation to trace
        assertFalse(run.output, run.output.contains("trace start fail"));
        JSONObject provider = null;
        for (String line : run.lines("JavaTraceData")) {
            JSONObject root = JSON.parseObject(line).getJSONObject("DefaultMessage");
            provider = "7".equals(root.getString("msgType")) ? root : provider;
        }
        assertTrue(provider.getString("url"), provider.getString("url").matches("dubbo://.*/com\\.example\\.Rpc\\$Greeting\\?.*"));
        assertContinues(root("/dubbo"), provider);
    }
}
