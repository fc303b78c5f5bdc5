/*
 * RabbitMQ message record of type MessageType.RabbitMQMessage with a buffer time.
 */
package org.pelnolor.apm.agent.common.context.message;

public class RabbitMQMessage extends StatusCodeMessage {
	private long bufferTime;

	public long getBufferTime() {
		return bufferTime;
	}

	/**
	 * Keeps now in nanoseconds (millis times 1,000,000) minus the given value, not the value
	 * itself.
	 */
	public void setBufferTime(long bufferTime) {
		this.bufferTime = System.currentTimeMillis() * 1000000 - bufferTime;
	}

	public RabbitMQMessage(String className, String methodName,
			String methodDescriptor) {
		super(MessageType.RabbitMQMessage, className, methodName,
				methodDescriptor);
	}

}
