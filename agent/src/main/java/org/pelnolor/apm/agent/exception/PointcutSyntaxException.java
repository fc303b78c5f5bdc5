/*
 * Checked exception for a bad pointcut expression; each constructor puts a fixed prefix in front
 * of the given message.
 */
package org.pelnolor.apm.agent.exception;

public class PointcutSyntaxException extends Exception {
	
	private static final long serialVersionUID = 1L;

	private static final String MESSAGE_PREFIX = "Pointcut expression syntax error ： ";

	public PointcutSyntaxException(String msg) {
		super(MESSAGE_PREFIX + msg);
	}

	public PointcutSyntaxException(String msg, Throwable cause) {
		super(MESSAGE_PREFIX + msg, cause);
		
	}
}
