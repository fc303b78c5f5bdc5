/*
 * Schedules slow-method sampling on a single-thread executor. start runs a new SlowMethodCollector
 * immediately and then with a fixed delay of period milliseconds. The collector calls back into
 * isExcludedPackage to drop frames from listed package prefixes. stop cancels the schedule and
 * shuts the executor down.
 */
package org.pelnolor.apm.agent.schedule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.hierarchy.NamedThreadFactory;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class SlowMethodScheduler {
    static final AgentLogger log = LoggerFactory.getLogger(SlowMethodScheduler.class);
    private static final int noDelay = 0;
    /**
     * Read once from AgentConfig when the class is loaded; the collector divides by it to turn
     * wall-clock intervals into run counts.
     */
    static final int period = AgentConfig.getSlowMethodInterval();
    /**
     * Matching is a plain startsWith, so "java" also covers every name starting with "javax", and
     * "sun" covers "sun.misc".
     */
    private static final String[] excludedPrefixes = new String[]{"org.pelnolor.apm", "org.apache", "weblogic",
            "org.jboss", "java", "sun", "com.sun", "javax", "com.mchange.v2", "org.springframework",
            "org.mybatis"};

    /**
     * One thread means collector runs never overlap.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Slow-method task", true));
    private ScheduledFuture collectFuture;

    boolean isExcludedPackage(String className) {
        for (String each : excludedPrefixes) {
            if (className.startsWith(each)) {
                return true;
            }
        }

        return false;
    }

    public void start() {
        // With a fixed delay, each run starts period ms after the previous one finished.
        collectFuture = executor.scheduleWithFixedDelay(
                new SlowMethodCollector(this),
                noDelay, period, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (collectFuture != null) {
            // cancel(false) lets a collection in progress finish; shutdown then accepts no new
            // work.
            collectFuture.cancel(false);
        }
        executor.shutdown();
    }


}
