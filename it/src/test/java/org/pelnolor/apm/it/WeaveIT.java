/*
 * Runs small com.example programs with the agent attached and checks what the weaving produced.
 * Each test builds an AgentRun from a JSON agent config and an aspects XML, optionally adds JVM
 * arguments or a rule, and runs a main class. It then asserts on the program's output and exit
 * code, on the JSON lines tagged JavaTraceData, or on the bytecode listings written to a temporary
 * directory.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.dc.ZeromqRuleMessage;

/**
 * Advice woven into the program's classes and the JDK's, with the agent attached.
 */
public class WeaveIT {

    /**
     * This JSON object is left open on purpose, so each caller must close it with "}" or append
     * more fields that end in "}".
     */
    private static final String LOG_ON = "{\"consoleLogEnabled\": true, \"debugLogEnabled\": true";

    /**
     * Builds a one-aspect XML document; params is a parenthesised parameter list such as "(int)"
     * or "()".
     */
    private static String aspects(String advice, String cls, String method, String params) {
        return "<aspects><aspect adviceClass=\"org.pelnolor.apm.agent.common." + advice + "\" matchClass=\"com.example."
                + cls + "\" matchMethod=\"" + method + "\" matchParam=\"" + params + "\"/></aspects>";
    }

    /**
     * Merges two aspects into one document: substring(9) drops the 9-character "<aspects>" opening
     * tag of the second document, and replace puts its aspect and closing tag where the first
     * document closed.
     */
    private static final String BATCH = aspects("EntryAdviceImplWithArgs", "Batch", "process", "(java.lang.String)")
            .replace("</aspects>", aspects("CustomEndpointAdviceImpl", "Batch", "step", "(int)").substring(9));

    @Test
    public void offlineAopEntryAndSpanAreWovenAndRecorded() throws Exception {
        AgentRun run = new AgentRun(LOG_ON + "}", BATCH).run("com.example.Batch", "job-1");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("Transform class: com/example/Batch"));
        assertTrue(run.output.contains("result 10job-1"));
        assertTrue(run.output.contains("caught empty job"));
        assertTrue(run.output.contains("implements org.pelnolor.apm.agent.common.fieldaccessor.ConnectedGetter false"));
        // The first trace line is expected to hold process as the entry, with step recorded as its
        // child.
        String trace = run.lines("JavaTraceData").get(0);
        assertTrue(trace, trace.contains("\"args\":[\"<string>job-1</string>\"],\"children\":[{\"children\":[],"
                + "\"className\":\"com.example.Batch\""));
        assertTrue(trace.contains("\"methodName\":\"step\",\"msgType\":\"9\""));
        assertTrue(trace.contains("\"methodName\":\"process\",\"msgType\":\"9\""));
    }

    @Test
    public void traceLogWritesTheListingsBeforeAndAfter() throws Exception {
        AgentRun run = new AgentRun("{\"traceLogEnabled\": true}", BATCH);
        File tmp = new File(run.dir, "tmp");
        tmp.mkdir();
        // Pointing java.io.tmpdir at this run's own directory lets the loop below find only this
        // run's listings.
        run.jvmArg("-Djava.io.tmpdir=" + tmp).run("com.example.Batch", "job-1");
        String old = null;
        String woven = null;
        for (File file : tmp.listFiles()) {
            if (file.getName().startsWith("com_example_Batch")) {
                String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                // The ".old" file holds the listing before weaving; the other matching file holds
                // the woven listing.
                if (file.getName().endsWith(".old")) {
                    old = text;
                } else {
                    woven = text;
                }
            }
        }
        String call = "INVOKEINTERFACE org/pelnolor/apm/agent/api/Interceptor.before";
        assertTrue(run.output, old != null && old.contains("public process(Ljava/lang/String;)Ljava/lang/String;") && !old.contains(call));
        assertTrue(woven, woven.contains(call));
    }

    @Test
    public void aTaskSubmittedToAThreadPoolCarriesTheTrace() throws Exception {
        AgentRun run = new AgentRun(LOG_ON + ", \"asyncEnabled\": true}", aspects("EntryAdviceImpl", "Pool", "submit", "()"))
                .run("com.example.Pool");
        assertTrue(run.output, run.output.contains("task ran"));
        List<String> traces = run.lines("JavaTraceData");
        assertEquals(traces.toString(), 2, traces.size());
        // The task trace is the one with msgType 10, and the entry trace is the other; the ==
        // check works because task is one of the two list elements.
        String task = traces.get(0).contains("\"msgType\":\"10\"") ? traces.get(0) : traces.get(1);
        String entry = traces.get(traces.get(0) == task ? 1 : 0);
        assertTrue(task, task.contains("\"className\":\"com.example.Pool\",\"interval\""));
        assertTrue(entry, entry.contains("\"methodName\":\"submit\",\"msgType\":\"9\""));
        // The greedy regex keeps the last transactionId in the entry line, and the task trace must
        // carry that same id.
        String id = "\"transactionId\":\"" + entry.replaceAll(".*\"transactionId\":\"([^\"]+)\".*", "$1") + "\"";
        assertTrue(task.contains(id));
    }

    @Test
    public void anExceptionInTheApplicationPackagesCarriesTheMethodChainAndLocals() throws Exception {
        ZeromqRuleMessage rule = new ZeromqRuleMessage();
        // Limits exception capture to classes whose names start with com.example.
        rule.setExceptionPackages(new String[] {"com.example."});
        AgentRun run = new AgentRun(LOG_ON + ", \"exception_package_enable\": true}", aspects("EntryAdviceImpl", "Calc", "run", "()"))
                .rule(rule).run("com.example.Calc");
        assertTrue(run.output, run.output.contains("caught / by zero"));
        String trace = run.lines("JavaTraceData").get(0);
        assertTrue(trace, trace.contains("\"ExceptionMessage\":[{\"exceptionType\":\"ArithmeticException\""));
        // The captured chain lists run() and then div(II)I, and div records the local sum as 10.
        assertTrue(trace.contains("\"methodIdentifier\":\"com.example.Calc.run()V\"},{\"localVars\":"
                + "[{\"name\":\"sum\",\"value\":\"<int>10</int>\"}],\"methodIdentifier\":\"com.example.Calc.div(II)I\""));
    }
}
