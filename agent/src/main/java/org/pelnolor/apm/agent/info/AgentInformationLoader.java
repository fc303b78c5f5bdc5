package org.pelnolor.apm.agent.info;

import org.pelnolor.apm.agent.app.AgentContext;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.hierarchy.NetworkUtil;
import org.pelnolor.apm.agent.hierarchy.ProcessInfo;

public class AgentInformationLoader {

    /**
     * Never null. The id is the JVM's "pid@host"; name and host address give the trace id
     * "name@address".
     */
    public static AgentInformation load() {
        String agentName = NetworkUtil.getLocalHostName();
        String hostAddress = AgentContext.getInstance().getAppName();
        return new AgentInformation(ProcessInfo.getRuntimeName(), agentName, hostAddress, agentName + "@" + hostAddress,
                ProcessInfo.getStartTime(), AgentConfig.getTransactionMaxLimit());
    }
}
