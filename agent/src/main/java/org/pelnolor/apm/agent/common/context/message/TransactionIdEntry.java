/*
 * Transaction id entry belonging to one RocketMqMessage, with a buffer time derived at
 * construction. equals and hashCode compare the owner, the buffer time and the id, which lets
 * RocketMqMessage skip duplicate entries.
 */
package org.pelnolor.apm.agent.common.context.message;

 public class TransactionIdEntry{

    private String transactionId;
    private Long bufferTime;
    final RocketMqMessage owner;


    public TransactionIdEntry(RocketMqMessage owner,String transactionId,
                              Long bufferTime) {
        super();
        this.owner=owner;
        this.transactionId = transactionId;
        // Stores now in nanoseconds (millis times 1,000,000) minus the given value; a null
        // argument throws on unboxing.
        this.bufferTime = System.currentTimeMillis()
                * 1000000 - bufferTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Long getBufferTime() {
        return bufferTime;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Unlike the constructor, this setter stores the value as given, with no conversion.
     */
    public void setBufferTime(Long bufferTime) {
        this.bufferTime = bufferTime;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the owner, buffer time and id with the usual multiply-by-31 scheme; null fields
        // add 0.
        result = prime * result + getOuterType().hashCode();
        result = prime * result
                + ((bufferTime == null) ? 0 : bufferTime.hashCode());
        result = prime * result
                + ((transactionId == null) ? 0 : transactionId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so an instance of a subclass never equals a base
        // entry.
        if (getClass() != obj.getClass())
            return false;
        TransactionIdEntry other = (TransactionIdEntry) obj;
        if (!getOuterType().equals(other.getOuterType()))
            return false;
        if (bufferTime == null) {
            if (other.bufferTime != null)
                return false;
        } else if (!bufferTime.equals(other.bufferTime))
            return false;
        if (transactionId == null) {
            if (other.transactionId != null)
                return false;
        } else if (!transactionId.equals(other.transactionId))
            return false;
        return true;
    }

    private RocketMqMessage getOuterType() {
        return owner;
    }



}
