package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.dc.ZeromqRuleMessage;

/**
 * A rule reply that changes the pointcut while the program runs retransforms its already loaded class, and
 * spans of the newly monitored method arrive.
 */
public class RetransformIT {

    @Test
    public void aChangedPointcutRetransformsALoadedClass() throws Exception {
        final ZeromqRuleMessage rule = new ZeromqRuleMessage();
        final AgentRun run = new AgentRun("{\"consoleLogEnabled\": true, \"jvmEnabled\": false,"
                + " \"slowMethodEnabled\": false}", null).rule(rule);
        Thread changer = new Thread() {
            public void run() {
                try {
                    // Work is loaded and running: the start-up tries, which end before main, found no pointcut, and
                    // the periodic check that finds this one sees it as a change to a loaded class
                    while (!run.outputSoFar().contains("program started")) {
                        Thread.sleep(100);
                    }
                    rule.setAopXml(CollectorIT.STEP);
                } catch (Exception e) {
                    // ends the thread
                }
            }
        };
        changer.start();
        run.run("com.example.Work", "0", "15");
        changer.interrupt();
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("New pointCut[public * com.example.Work.step(..)] is Detected"));
        assertTrue(run.output.contains("@@com.example.Work with loader:"));
        List<String> traces = run.lines("JavaTraceData");
        assertTrue(run.output, traces.size() > 0);
        assertTrue(traces.get(0).contains("\"methodName\":\"step\""));
    }
}
