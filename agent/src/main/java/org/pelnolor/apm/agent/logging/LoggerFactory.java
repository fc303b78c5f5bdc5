/*
 * Hands out AgentLoggers and, on the first successful call, loads agent configuration and starts
 * log4j2 with the agent's own settings. initLog4j sets the system properties log4j reads at
 * startup and touches the root logger so log4j initializes with them. It then trims the appenders
 * the configuration disables, removes its properties and restores the earlier values. getLogger
 * serializes all of this and retries until initialization succeeds.
 */
package org.pelnolor.apm.agent.logging;

import java.util.HashMap;
import java.util.Map;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.LogManager;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.core.Appender;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.core.Logger;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.core.async.AsyncLogger;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.core.async.AsyncLoggerContextSelector;

public final class LoggerFactory {

    /**
     * Read and written only inside the synchronized getLogger path, the sole caller of initLog4j.
     */
    private static boolean initialized = false;

    private LoggerFactory() {

    }

    private static void initLog4j() {
        // Only properties that had a value are saved, so only those are restored later.
        Map<String, String> originLog4jProperties = new HashMap<String, String>();
        saveAndClearProperty("Log4jContextSelector", originLog4jProperties);
        saveAndClearProperty("log4j.configurationFile", originLog4jProperties);
        saveAndClearProperty("log4j2.disable.jmx", originLog4jProperties);
        // These must be set before the first LogManager call below, since log4j reads them when it
        // starts.
        System.setProperty("log4j.configurationFile", "hc-apm-log.xml");
        if (AgentConfig.isCloudMode()) {
            // The async context selector makes the root logger an AsyncLogger, which the cast
            // below relies on.
            System.setProperty("Log4jContextSelector", AsyncLoggerContextSelector.class.getName());
        }
        System.setProperty("log4j2.disable.jmx", Boolean.TRUE.toString());
        // The ring buffer size is not saved beforehand, so any earlier value of it is not
        // restored.
        System.setProperty("AsyncLogger.RingBufferSize", String.valueOf(AgentConfig.getMessageBuffer()));
        try {
            // A failed cast or setup error is caught, leaving initialized false so the next
            // getLogger call tries again.
            if (AgentConfig.isCloudMode()) {
                AsyncLogger asyncLogger = (AsyncLogger) LogManager.getRootLogger();
                removeUnwantedAppenders(asyncLogger);
            } else {
                Logger logger = (Logger) LogManager.getRootLogger();
                removeUnwantedAppenders(logger);
            }

            initialized = true;
        } catch (Exception e) {
            System.err.println("Init Log4j2 failed.");
            e.printStackTrace();
        } finally {
            // Runs whether or not setup succeeded; the hc_log_* keys and the ring buffer size are
            // removed for good, while the three saved properties come back afterwards.
            System.getProperties().remove("log4j.configurationFile");
            System.getProperties().remove("Log4jContextSelector");
            System.getProperties().remove("hc_log_level");
            System.getProperties().remove("hc_log_name");
            System.getProperties().remove("hc_log_num");
            System.getProperties().remove("hc_log_size");
            System.getProperties().remove("AsyncLogger.RingBufferSize");
            System.getProperties().remove("log4j2.disable.jmx");
            restoreProperties(originLog4jProperties);
        }
    }

    /**
     * Removes the console appender and the file appender that the settings turn off.
     */
    private static void removeUnwantedAppenders(Logger logger) {
        // Appenders are found by name; a missing name leaves the logger unchanged, and a found one
        // is stopped before removal.
        if (!AgentConfig.isConsoleLogEnabled()) {
            // Remove the console appender
            Appender consoleAppender = logger.getAppenders().get("Console");
            if (null != consoleAppender) {
                consoleAppender.stop();
                logger.removeAppender(consoleAppender);
            }
        }
        if (!AgentConfig.isFileLogEnabled()) {
            // Remove the file appender
            Appender fileAppender = logger.getAppenders().get("File");
            if (null != fileAppender) {
                fileAppender.stop();
                logger.removeAppender(fileAppender);
            }
        }
    }

    private static void saveAndClearProperty(String propertyName, Map<String, String> savedValues) {
        // clearProperty returns the previous value; example: an earlier log4j.configurationFile of
        // x.xml is saved here, replaced during init, then set back.
        String propValue = System.clearProperty(propertyName);
        if (propValue != null) {
            savedValues.put(propertyName, propValue);
        }
    }

    private static void restoreProperties(Map<String, String> savedValues) {
        for (Map.Entry<String, String> entry : savedValues.entrySet()) {
            // Each entry has its own try, so one failure does not stop the rest from being
            // restored.
            try {
                System.setProperty(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                System.err.println("Error setting log4j2 property " + entry.getKey() + " back to " + entry.getValue());
                e.printStackTrace();
            }
        }
    }

    public static synchronized AgentLogger getLogger(Class clazz) {
        // Config load and log4j init repeat on every call until one succeeds, one thread at a time;
        // failures are printed and a logger is still returned.
        if (!initialized) {
            // A failure in AgentConfig.load skips initLog4j for this call; either way a logger is
            // returned.
            try {
                AgentConfig.load();
                initLog4j();
            } catch (Exception e) {
                System.err.println("Init config file failed.");
                e.printStackTrace();
            }
        }
        return new AgentLogger(clazz);
    }
}
