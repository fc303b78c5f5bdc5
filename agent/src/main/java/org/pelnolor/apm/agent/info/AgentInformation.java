/*
 * Identity fields are set once in the constructor; only the volatile sequence can change, and any
 * thread may set or read it without locking.
 */
package org.pelnolor.apm.agent.info;

/**
 * Who this agent is, as the tracer stamps it on traces. Only the sequence changes: it is the
 * service port, -1 until an entry advice learns it.
 */
public class AgentInformation {

    private final String agentId;
    private final String agentName;
    private final String hostAddress;
    private final String traceIdString;
    private final long startTime;
    private final int maxDepth;
    /**
     * Volatile, so a value set by one thread is seen by readers on others; later calls overwrite
     * it with no range check.
     */
    private volatile int sequence = -1;

    /**
     * Takes every value as given, with no null checks; AgentInformationLoader builds the trace id
     * string from name and address.
     */
    public AgentInformation(String agentId, String agentName, String hostAddress, String traceIdString,
            long startTime, int maxDepth) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.hostAddress = hostAddress;
        this.traceIdString = traceIdString;
        this.startTime = startTime;
        this.maxDepth = maxDepth;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getTraceIdString() {
        return traceIdString;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Leaves out traceIdString and maxDepth; the sequence is read at call time, so two calls may
     * print different values.
     */
    @Override
    public String toString() {
        return "agentId=" + agentId + ", agentName=" + agentName + ", hostAddress=" + hostAddress + ", startTime="
                + startTime + ", sequence=" + sequence;
    }
}
