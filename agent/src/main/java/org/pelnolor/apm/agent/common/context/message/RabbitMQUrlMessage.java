/*
 * Message of type MessageType.RabbitMQMessage that carries a url given at construction.
 */
package org.pelnolor.apm.agent.common.context.message;

public class RabbitMQUrlMessage extends BaseMessage {

	private String url;

	public RabbitMQUrlMessage(String className, String methodName,
			String methodDescriptor, String url) {
		super(MessageType.RabbitMQMessage, className, methodName, methodDescriptor);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
