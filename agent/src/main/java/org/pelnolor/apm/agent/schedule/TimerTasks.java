/*
 * Holds a two-thread scheduled pool and the ClassRetransformer built from the startup pointcut
 * XML. scheduleTasks starts pointcut polling every 10 seconds and a JVM report every 2 minutes,
 * each only when its config switch is on. The tasks use this owner to reach the retransformer, the
 * pointCutChecking flag and the shared logger. cancelTasks cancels whatever was scheduled and
 * shuts the pool down.
 */
package org.pelnolor.apm.agent.schedule;

import java.lang.instrument.Instrumentation;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.hierarchy.NamedThreadFactory;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class TimerTasks {
    static final AgentLogger log = LoggerFactory.getLogger(TimerTasks.class);
    private final ScheduledExecutorService executor;
    private ScheduledFuture pointCutFuture;
    private ScheduledFuture jvmFuture;
    final ClassRetransformer classRetransformer;
    /**
     * Set by CustomerPointCutTask for the length of one check, so a run that finds it already set
     * returns without doing anything.
     */
    final AtomicBoolean pointCutChecking = new AtomicBoolean(false);

    public TimerTasks(Instrumentation instrumentation, String pointCutXml) {
        classRetransformer = new ClassRetransformer(instrumentation, pointCutXml);
        // Two threads let a pointcut check and a JVM report run at the same time.
        executor = Executors.newScheduledThreadPool(2, new NamedThreadFactory("Apm timer task", true));
    }

    public void scheduleTasks() {
        final CustomerPointCutTask pointCutTask = new CustomerPointCutTask(this);
        final JvmMessageTask jvmTask = new JvmMessageTask(this);

        if (AgentConfig.isSwitchEnabled()) {
            // The first check runs immediately; each later one starts 10 seconds after the
            // previous check ends.
            pointCutFuture = executor.scheduleWithFixedDelay(pointCutTask, 0, 10, TimeUnit.SECONDS);
        }

        if (AgentConfig.isJvmEnabled()) {
            // The unit applies to both arguments, so AgentConfig.getJvmDelay is taken as minutes.
            jvmFuture = executor.scheduleWithFixedDelay(jvmTask, AgentConfig.getJvmDelay(), 2, TimeUnit.MINUTES);
        }
    }

    public void cancelTasks() {
        if (pointCutFuture != null) {
            pointCutFuture.cancel(false);
        }

        if (jvmFuture != null) {
            jvmFuture.cancel(false);
        }

        // A future that is still null was never scheduled; shutdown stops the pool from taking
        // further runs.
        executor.shutdown();
    }
}
