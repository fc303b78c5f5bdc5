package org.pelnolor.apm.agent.schedule;

import java.util.HashMap;
import java.util.Map;

import org.pelnolor.apm.agent.dc.SenderFactory;
import org.pelnolor.apm.agent.dc.message.AgentReport;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.DataTypeNames;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

class JvmMessageTask implements Runnable {
    final TimerTasks owner;

    JvmMessageTask(TimerTasks owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            final Map jvmMap = new HashMap();
            // A new report is built on every run. Any failure is logged and nothing is sent for
            // that run.
            jvmMap.put("jManagementMessage", new AgentReport());
            SenderFactory.getSender().send(new LogObjectMessage(DataTypeNames.getManagementDataType(), jvmMap));
        } catch (Exception ex) {
            TimerTasks.log.error("Send jvm message failed.", ex);
        }
    }
}
