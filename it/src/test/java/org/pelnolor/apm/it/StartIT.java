/*
 * Runs com.example.Hello under the agent with different apm-agent.json contents and checks the
 * agent's log lines in the output. Each test uses a fresh AgentRun. Replacing or deleting the
 * settings file is done before run, because the file is read when the agent starts.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The agent starts in front of a program, reads apm-agent.json beside its jar, and the program runs to
 * its end.
 */
public class StartIT {

    /**
     * Console and debug logging make the checked start-up messages appear in the output.
     */
    private static final String LOG_ON = "{\"consoleLogEnabled\": true, \"debugLogEnabled\": true}";

    @Test
    public void startsAndTheProgramRunsToItsEnd() throws Exception {
        AgentRun run = new AgentRun(LOG_ON, null).run("com.example.Hello");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("hello from the program"));
        assertTrue(run.output.contains("MonitFlag is 463"));
        assertTrue(run.output.contains("Regist annotation aspect"));
        assertTrue(run.output.contains("No customer pointcut-advice is configed in offline-aop.xml"));
        assertTrue(run.output.contains("Transform class: java/lang/Throwable"));
        // At least one CONFIG line must be emitted.
        assertTrue(run.lines("CONFIG").size() > 0);
    }

    @Test
    public void aFlagInTheSettingsChangesTheMask() throws Exception {
        AgentRun run = new AgentRun("{\"consoleLogEnabled\": true, \"js_enable\": false}", null).run("com.example.Hello");
        // The logged mask differs from the default run's 463, and the setting is echoed.
        assertTrue(run.output, run.output.contains("MonitFlag is 207"));
        assertTrue(run.output.contains("[js_enable]: false"));
    }

    @Test
    public void missingOrMalformedSettingsStartOnTheDefaults() throws Exception {
        AgentRun run = new AgentRun(LOG_ON, null);
        // The agent reports the missing file, and the program still runs.
        new File(run.dir, "apm-agent.json").delete();
        run.run("com.example.Hello");
        assertTrue(run.output, run.output.contains("apm-agent.json is missing"));
        assertTrue(run.output.contains("hello from the program"));

        run = new AgentRun(LOG_ON, null);
        run.write("apm-agent.json", "{ not json");
        run.run("com.example.Hello");
        assertTrue(run.output, run.output.contains("apm-agent.json is malformed"));
        // Malformed settings still end with exit code 0.
        assertEquals(0, run.exitCode);
    }
}
