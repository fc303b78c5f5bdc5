package org.pelnolor.apm.agent.common.context.message;

/**
 * Trace message with the status code of an HTTP, RPC or MQ span.
 */
public class HttpClientMessage2 extends TraceMessage {

    private int statusCode;

    public HttpClientMessage2(MessageType type, String className,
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
