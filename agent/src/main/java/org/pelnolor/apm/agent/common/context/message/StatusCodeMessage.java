package org.pelnolor.apm.agent.common.context.message;

/**
 * Trace message with the status code of an HTTP, RPC or MQ span.
 */
public class StatusCodeMessage extends TraceMessage {

    private int statusCode;

    public StatusCodeMessage(MessageType type, String className,
                              String methodName, String methodDescriptor) {
        super(type, className, methodName, methodDescriptor);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
