package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnolor.apm.agent.dc.ZeromqRuleMessage;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * Records reach the collector stand-in and print decoded; its rule and switches replies are applied.
 */
public class CollectorIT {

    /**
     * Entry aspect matched by class, method name and any parameters; every run here uses it as
     * offline-aop.xml.
     */
    static final String ENTRY = "<aspects><aspect adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\""
            + " matchClass=\"com.example.Work\" matchMethod=\"run\" matchParam=\"(..)\"/></aspects>";
    /**
     * The same advice given by pointcut syntax; it reaches the agent only inside the collector's
     * rule reply.
     */
    static final String STEP = "<aspects><aspect pointcut=\"public * com.example.Work.step(..)\""
            + " adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\"/></aspects>";

    /**
     * Filled once by runProgram and shared by every test except the one without a collector.
     */
    static AgentRun run;
    static JSONObject trace;

    /**
     * Console and debug logging are on because the tests search the output for agent log lines;
     * exactly one JavaTraceData line must come back.
     */
    @BeforeClass
    public static void runProgram() throws Exception {
        ZeromqRuleMessage rule = new ZeromqRuleMessage();
        rule.setAopXml(STEP);
        rule.setExceptionPackages(new String[]{"com.example."});
        rule.setExceptionDepth(2);
        rule.setMasterIp("127.0.0.1");
        run = new AgentRun("{\"consoleLogEnabled\": true, \"debugLogEnabled\": true, \"jvmEnabled\": false,"
                + " \"slowMethodEnabled\": false, \"exception_package_enable\": true}", ENTRY)
                .rule(rule).switches("512").run("com.example.Work");
        // The child's output is the failure message, so a failed run shows what the program
        // printed.
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(run.output, 1, run.lines("JavaTraceData").size());
        trace = JSON.parseObject(run.lines("JavaTraceData").get(0));
    }

    @Test
    public void traceDataArrivesDecoded() {
        assertEquals("run", trace.getJSONObject("DefaultMessage").getString("methodName"));
        assertEquals("com.example.Work", trace.getJSONObject("DefaultMessage").getString("className"));
    }

    /**
     * The pointcut weaves step, the packages make the weaver take a class no pointcut names, the depth cuts the frames
     * of an exception the program reads, and the master IP goes with every record.
     */
    @Test
    public void ruleReplyIsAppliedAndBackedUp() throws Exception {
        // step, woven by the rule's pointcut, is the first child of the run entry.
        assertEquals("step", trace.getJSONObject("DefaultMessage").getJSONArray("children").getJSONObject(0)
                .getString("methodName"));
        // customer-aop.xml in the agent directory must hold the rule's AOP XML exactly.
        assertEquals(STEP, read("customer-aop.xml"));
        assertTrue(run.output.contains("Transform class: com/example/Work$Problem"));
        JSONObject exception = trace.getJSONArray("SimpleExceptions").getJSONObject(0);
        assertEquals("read by the program", exception.getString("message"));
        // Depth 2 leaves two stack frames in the exception record.
        assertEquals(2, exception.getJSONArray("stackTraceElement").size());
        assertEquals("127.0.0.1", run.standIn.getMasterIp());
    }

    @Test
    public void switchesAreAddedToTheFlagsAndStored() throws Exception {
        assertTrue(run.output.contains("Set switches:512"));
        // switches.txt must hold exactly the value sent, "512".
        assertEquals("512", read("switches.txt"));
    }

    /**
     * With nothing listening, the rule request gives up after its tries and the program runs to its end.
     */
    @Test
    public void withoutCollectorTheProgramRunsToItsEnd() throws Exception {
        AgentRun alone = new AgentRun("{\"consoleLogEnabled\": true}", ENTRY).withoutCollector().run("com.example.Work");
        assertEquals(alone.output, 0, alone.exitCode);
        assertTrue(alone.output.contains("Receiver nothing from dc-master for ruleMessage"));
        assertTrue(alone.output.contains("program ended"));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(run.dir, name).toPath()), "UTF-8");
    }
}
