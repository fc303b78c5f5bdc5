/*
 * Message of type MessageType.RocketMqMessage that carries a url given at construction.
 */
package org.pelnolor.apm.agent.common.context.message;

public class RocketMqUrlMessage extends BaseMessage {

	private String url;

	public RocketMqUrlMessage(String className, String methodName,
			String methodDescriptor, String url) {
		super(MessageType.RocketMqMessage, className, methodName, methodDescriptor);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
