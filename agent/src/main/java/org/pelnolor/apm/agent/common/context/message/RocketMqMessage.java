/*
 * RocketMQ message record holding a batch size and a list of transaction id entries, each entry
 * owned by this message.
 */
package org.pelnolor.apm.agent.common.context.message;

import java.util.ArrayList;
import java.util.List;

public class RocketMqMessage extends StatusCodeMessage {

    private long batchDealSize;
    private final List transactionIdList = new ArrayList();

    public RocketMqMessage(String className, String methodName,
                           String methodDescriptor) {
        super(MessageType.RocketMqMessage, className, methodName, methodDescriptor);
    }

    public long getBatchDealSize() {
        return batchDealSize;
    }

    public void setBatchDealSize(long batchDealSize) {
        this.batchDealSize = batchDealSize;
    }

    /**
     * The duplicate check uses TransactionIdEntry.equals, which compares the owner, the id and the
     * buffer time computed at construction, so the same id with a different computed buffer time
     * is added again.
     */
    public void addTransactionId(String transactionId, Long bufferTime) {
        TransactionIdEntry ent=new TransactionIdEntry(this,transactionId,bufferTime);
        if(!this.transactionIdList.contains(ent)){
            this.transactionIdList.add(ent);
        }
    }

    public List getTransactionIdList() {
        return transactionIdList;
    }
}
