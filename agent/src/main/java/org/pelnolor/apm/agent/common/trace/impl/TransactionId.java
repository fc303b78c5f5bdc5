/*
 * Value object naming one transaction by agent id, agent start time and a sequence. equals,
 * hashCode and toString use the three fields together, so two instances match only when every
 * field matches.
 */
package org.pelnolor.apm.agent.common.trace.impl;

public class TransactionId {

    private String agentId;

    private long agentStartTime;

    private long transactionSequence;

    public TransactionId(String agentId, long agentStartTime, long transactionSequence) {
        // Only this constructor requires a non-null agent id.
        if (agentId == null) {
            throw new NullPointerException("agentId must not be null");
        }
        this.agentId = agentId;
        this.agentStartTime = agentStartTime;
        this.transactionSequence = transactionSequence;
    }

    public TransactionId(long agentStartTime, long transactionSequence) {
        this.agentStartTime = agentStartTime;
        this.transactionSequence = transactionSequence;
    }

    public String getAgentId() {
        return agentId;
    }

    public long getAgentStartTime() {
        return agentStartTime;
    }

    public long getTransactionSequence() {
        return transactionSequence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionId that = (TransactionId) o;

        if (agentStartTime != that.agentStartTime) return false;
        if (transactionSequence != that.transactionSequence) return false;
        if (!agentId.equals(that.agentId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = agentId.hashCode();
        // Each long is folded to an int by XOR of its high and low halves, then mixed with factor
        // 31; e.g. agentStartTime (1L<<32)|5 folds to 1^5 = 4.
        result = 31 * result + (int) (agentStartTime ^ (agentStartTime >>> 32));
        result = 31 * result + (int) (transactionSequence ^ (transactionSequence >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Produces text such as TransactionId{agentId='a', agentStartTime=10,
        // transactionSequence=3}.
        final StringBuilder sb = new StringBuilder("TransactionId{");
        sb.append("agentId='").append(agentId).append('\'');
        sb.append(", agentStartTime=").append(agentStartTime);
        sb.append(", transactionSequence=").append(transactionSequence);
        sb.append('}');
        return sb.toString();
    }

}
