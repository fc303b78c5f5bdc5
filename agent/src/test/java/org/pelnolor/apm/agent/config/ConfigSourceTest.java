/*
 * Checks that ConfigSource writes the pointcut backup and the switch value into the agent
 * directory, and that open reads them back from there.
 */
package org.pelnolor.apm.agent.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.pelnolor.apm.agent.hierarchy.StreamUtils;

/**
 * The pointcut backup and the switches land in the agent directory, where open finds them.
 */
public class ConfigSourceTest {

    @Test
    public void backupsAreWrittenBesideTheAgent() throws IOException {
        File dir = JarLocator.getAgentDir();
        // The finally block deletes both files even when an assertion fails, so no stale backup is
        // left for a later load to read.
        try {
            ConfigSource.backupCustomerPointCut("<aspects/>");
            ConfigSource.storeSwitches(12);
            assertEquals("<aspects/>", read(ConfigSource.POINTCUT_BACKUP_FILE));
            assertEquals("12", read(ConfigSource.SWITCHES_FILE));
        } finally {
            new File(dir, ConfigSource.POINTCUT_BACKUP_FILE).delete();
            new File(dir, ConfigSource.SWITCHES_FILE).delete();
        }
    }

    private static String read(String name) throws IOException {
        // Reads through ConfigSource.open, the same lookup the agent uses, and decodes the bytes
        // as UTF-8.
        return new String(StreamUtils.readBytes(ConfigSource.open(name), true), "UTF-8");
    }
}
