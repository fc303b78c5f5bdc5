/*
 * Message of type MessageType.JMSMessage that also carries a url fixed at construction.
 */
package org.pelnolor.apm.agent.common.context.message;

public class JMSUrlMessage extends BaseMessage {

    private String url;

    public JMSUrlMessage(String className, String methodName, String methodDescriptor, String url) {
        super(MessageType.JMSMessage, className, methodName, methodDescriptor);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
