package org.pelnolor.apm.agent.app;

import org.pelnolor.apm.agent.hierarchy.AgentConstants;
import org.pelnolor.apm.agent.hierarchy.NetworkUtil;

/**
 * What the agent knows about the node it runs on.
 */
public class AgentContext {

    private static final AgentContext INSTANCE = new AgentContext();

    private final String appName;

    private AgentContext() {
        String serviceIp = System.getProperty(AgentConstants.SERVICE_IP_PROPERTY);
        appName = serviceIp != null && serviceIp.trim().length() > 0 ? serviceIp.trim() : NetworkUtil.getHostIp();
    }

    public static AgentContext getInstance() {
        return INSTANCE;
    }

    /**
     * The node's IP, by which the collector picks its rules: the serviceIp property, else the host
     * IP. Read once.
     */
    public String getAppName() {
        return appName;
    }
}
