package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.dc.ZeromqRuleMessage;

/**
 * Job 7: a rule reply that changes the pointcut while the program runs retransforms its already loaded class, and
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
                    // the CONFIG of the start-up and the first periodic one, which find no pointcut
                    while (run.standIn == null || run.lines("CONFIG").size() < 2) {
                        Thread.sleep(100);
                    }
                    rule.setAopXml(CollectorIT.STEP);
                } catch (InterruptedException e) {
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
