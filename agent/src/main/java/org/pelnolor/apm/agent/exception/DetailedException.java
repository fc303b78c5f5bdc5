/*
 * Exception that also keeps its message in a separate field; getDetailMessage returns it, or null
 * when built with the message-and-cause constructor.
 */
package org.pelnolor.apm.agent.exception;

public class DetailedException extends Exception {
    private static final long serialVersionUID = 1L;

    private String detailMessage;

    public DetailedException(String msg) {
        super(msg);
        this.detailMessage = msg;
    }

    public DetailedException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public String getDetailMessage() {
        return this.detailMessage;
    }

}
