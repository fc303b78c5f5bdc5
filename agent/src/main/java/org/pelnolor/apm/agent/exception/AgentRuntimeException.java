/*
 * Extends Exception directly, so it is checked and must be declared or caught; it adds only
 * message and cause.
 */
package org.pelnolor.apm.agent.exception;

public class AgentRuntimeException extends Exception {

    private static final long serialVersionUID = 1L;

    public AgentRuntimeException(String msg) {
        super(msg);
    }

    public AgentRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
