/*
 * Runs one check of the customer pointcut. It refreshes the switches, asks the provider for the
 * current pointcut XML, hands non-null XML to the owner's ClassRetransformer and then writes a
 * backup copy. The owner's pointCutChecking flag makes a run return at once while another check is
 * still in progress.
 */
package org.pelnolor.apm.agent.schedule;

import java.io.IOException;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.ConfigSource;
import org.pelnolor.apm.agent.dc.SenderFactory;

class CustomerPointCutTask implements Runnable {
    final TimerTasks owner;

    CustomerPointCutTask(TimerTasks owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // skip while a previous check is still running
        if (!owner.pointCutChecking.compareAndSet(false, true)) {
            return;
        }

        try {
            // fetchSwitches is called before requestCustomerPointcut so that the latest
            // configuration is read.
            SenderFactory.getProvider().fetchSwitches();
            String pointCutXml = SenderFactory.getProvider().requestCustomerPointcut();
            // A null answer leaves the previously applied pointcuts in effect, because refresh is
            // not called.
            if (pointCutXml == null) {
                if (AgentConfig.isDebugLogEnabled()) {
                    TimerTasks.log.debug("No customer pointcut-advice is configed.");
                }
            } else {
                // refresh ignores text equal to what it already holds, but the backup below still
                // runs for every non-null answer.
                owner.classRetransformer.refresh(pointCutXml);

                try {
                    ConfigSource.backupCustomerPointCut(pointCutXml);
                } catch (IOException e) {
                    TimerTasks.log.error("Backup Customer pointcut-advice failed.", e);
                }
            }
        } catch (Exception e) {
            // Any failure, including one from fetchSwitches, ends this run; the next scheduled run
            // tries again.
            TimerTasks.log.error("Request dc-master failed.", e);
        } finally {
            owner.pointCutChecking.set(false);
        }
    }
}
