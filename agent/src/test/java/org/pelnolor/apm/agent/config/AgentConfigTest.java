/*
 * Checks AgentConfig.load against apm-agent.json written into the real agent directory. Each test
 * writes the file, clears the loaded flag and reloads. Afterwards the config is reloaded from an
 * empty object and the file is deleted, so the static settings return to their defaults for the
 * tests that follow.
 */
package org.pelnolor.apm.agent.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.pelnolor.apm.agent.api.ApplicationType;

/**
 * Settings come from apm-agent.json in the agent directory; what the file leaves out keeps its default.
 */
public class AgentConfigTest {

    /**
     * The real settings file beside the agent, not a temporary copy, so it must be removed after
     * every test.
     */
    private final File settings = new File(JarLocator.getAgentDir(), AgentConfig.SETTINGS_FILE);

    @After
    public void restoreDefaults() throws IOException {
        // Reload from {} before deleting, so the static values go back to the defaults rather than
        // keeping this test's keys.
        load("{}");
        settings.delete();
    }

    private void load(String json) throws IOException {
        FileOutputStream out = new FileOutputStream(settings);
        out.write(json.getBytes("UTF-8"));
        out.close();
        // Clearing loaded makes load read the file again instead of keeping the values from the
        // earlier load.
        AgentConfig.loaded = false;
        AgentConfig.load();
    }

    @Test
    public void keysInTheFileReplaceTheDefaults() throws IOException {
        load("{\"apmPort\":\"tcp://127.0.0.1:5555\",\"db_enable\":false,\"logappend_enable\":true,\"messageRow\":8,"
                + "\"applicationType\":\"UAM\",\"slowMethodInterval\":\"soon\"}");
        assertEquals("tcp://127.0.0.1:5555", AgentConfig.getApmPort());
        assertFalse(AgentConfig.isDbEnabled());
        assertTrue(AgentConfig.isLogAppendEnabled());
        assertEquals(8, AgentConfig.getMessageRow());
        assertEquals(ApplicationType.UAM, AgentConfig.getApplicationType());
        // a string where a number belongs keeps the default
        assertEquals(5000, AgentConfig.getSlowMethodInterval());
    }

    @Test
    public void fileWithoutKeysGivesTheDefaults() throws IOException {
        load("{}");
        assertNull(AgentConfig.getApmPort());
        assertEquals(4, AgentConfig.getMessageRow());
        // With no keys, refreshFlags recomputes the flags from the default switches, which give
        // 463; it must run after load to reflect the reloaded settings.
        assertTrue(AgentConfig.isMasterIpUnknown());
        MonitorFlags.refreshFlags();
        assertEquals(463, MonitorFlags.getFlags());
    }
}
