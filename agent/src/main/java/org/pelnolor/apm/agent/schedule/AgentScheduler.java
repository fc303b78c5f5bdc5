/*
 * Starts and stops the agent's periodic timer tasks, plus a slow-method scheduler when AgentConfig
 * enables it; both methods are synchronized, and stop must follow start because it uses the
 * objects start created.
 */
package org.pelnolor.apm.agent.schedule;

import java.lang.instrument.Instrumentation;

import org.pelnolor.apm.agent.config.AgentConfig;

public class AgentScheduler {
    private volatile TimerTasks timerTasks;
    private volatile SlowMethodScheduler slowMethodScheduler;

    /**
     * stop reads the same config flag as start to decide whether a slow-method scheduler was
     * created.
     */
    public synchronized void start(Instrumentation instrumentation, String pointCutXml) {
        // Each start builds a new TimerTasks, and the scheduleTasks call below begins its periodic
        // runs.
        timerTasks = new TimerTasks(instrumentation, pointCutXml);
        timerTasks.scheduleTasks();

        if (AgentConfig.isSlowMethodEnabled()) {
            slowMethodScheduler = new SlowMethodScheduler();
            slowMethodScheduler.start();
        }
    }

    public synchronized void stop() {
        timerTasks.cancelTasks();

        if (AgentConfig.isSlowMethodEnabled()) {
            slowMethodScheduler.stop();
        }
    }
}
