package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnolor.apm.agent.dc.message.ThreadCpuUsageCalculator;

/**
 * The JVM report (JavaManagementData) at once with a JVM delay of 0, and the one-shot
 * JvmProperties after the first finished trace.
 */
public class JvmReportIT {

    static AgentRun run;
    static String report;

    @BeforeClass
    public static void runProgram() throws Exception {
        run = new AgentRun("{\"consoleLogEnabled\": true, \"jvmEnabled\": true, \"jvmDelay\": 0,"
                + " \"slowMethodEnabled\": false}", CollectorIT.ENTRY).run("com.example.Work");
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(run.output, 1, run.lines("JavaManagementData").size());
        report = run.lines("JavaManagementData").get(0);
    }

    @Test
    public void memoryPoolsAndGarbageCollectors() {
        assertTrue(report, report.startsWith("{\"jManagementMessage\":{"));
        assertTrue(report, report.matches(".*\"memoryUsages\":\\{.*\"G1EdenSpace\":\\{\"committed\":\\d+.*"));
        assertTrue(report, report.contains("\"G1 Young Generation\":{\"collectionCount\":"));
        assertEquals(1, run.lines("JvmProperties").size());
        assertTrue(run.lines("JvmProperties").get(0).contains("{\"value\":\"com.example.Work\",\"key\":\"sun.java.command\"}"));
    }

    @Test
    public void threadDumpWithCpu() {
        assertTrue(report, report.matches(".*\"threadInfos\":\\[.*\"cpuPercentage\":\\d+.*\"threadName\":\"main\".*"));
        assertTrue(report, report.contains("\"deamonThreadCount\":"));
        // cpuTime is the CPU time in ns since the last sample, which the sampling thread spends, not the percentage.
        assertTrue(report, report.matches(".*\"cpuPercentage\":(\\d+),\"cpuTime\":(?!\\1,)\\d+.*"));
    }

    /**
     * A thread that ends between the listing of the ids and the reading of their details leaves a null entry.
     */
    @Test
    public void threadEndedBeforeItsDetailsAreRead() throws Exception {
        Thread ended = new Thread();
        ended.start();
        ended.join();
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        ThreadCpuUsageCalculator.getInstance().sample(bean.getThreadInfo(new long[] {ended.getId()}), bean);
    }

    /**
     * Debian and Temurin JDKs are not of an Oracle or Sun vendor, so the code leaves the histogram out.
     */
    @Test
    public void noHeapHistogramOnThisVendor() {
        assertFalse(report, report.contains("\"histogram\""));
        assertTrue(run.output, run.output.contains("IllegalStateException: Heap histogram not enabled"));
    }

    /**
     * The connection advices are disabled, so the counts and the leak suspects are empty.
     */
    @Test
    public void databaseConnectionMessage() {
        assertTrue(report, report.contains("\"databaseConnectionMessage\":{\"databaseConnectionMessageArray\":[],"
                + "\"leakSuspicious\":[]}"));
    }
}
