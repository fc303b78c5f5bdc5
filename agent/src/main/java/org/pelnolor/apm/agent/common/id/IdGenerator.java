package org.pelnolor.apm.agent.common.id;

/**
 * The agent id reported in AgentReport.
 */
public class IdGenerator {

    /**
     * No setting names an agent id, so this is null and AgentReport uses the tracer's id.
     */
    public static String getAgentId() {
        return null;
    }
}
