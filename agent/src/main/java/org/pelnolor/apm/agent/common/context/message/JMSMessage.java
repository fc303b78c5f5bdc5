/*
 * JMS message record of type MessageType.JMSMessage with a buffer time.
 */
package org.pelnolor.apm.agent.common.context.message;

public class JMSMessage extends StatusCodeMessage {

    private long bufferTime;

    public JMSMessage(String className, String methodName,
                      String methodDescriptor) {
        super(MessageType.JMSMessage, className, methodName, methodDescriptor);
    }

    public long getBufferTime() {
        return bufferTime;
    }

    /**
     * Stores the current time in nanoseconds, at millisecond precision, minus the argument; for
     * example, an argument 5,000,000 below now yields 5,000,000.
     */
    public void setBufferTime(long bufferTime) {
        this.bufferTime = System.currentTimeMillis() * 1000000 - bufferTime;
    }


}
