/*
 * Agent error exception; built from a message alone, its message also becomes the detail message.
 */
package org.pelnolor.apm.agent.exception;

public class AgentException extends DetailedException {

	private static final long serialVersionUID = 1L;

	public AgentException(String msg) {
		super(msg);
	}

	public AgentException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
