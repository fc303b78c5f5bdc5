/*
 * Its message is prefixed twice, once here and once by its superclass: "x" becomes the pointcut
 * prefix, then the method-signature prefix, then "x".
 */
package org.pelnolor.apm.agent.exception;

public class MethodSignatureException extends PointcutSyntaxException {

	private static final long serialVersionUID = 1L;

	private static final String MESSAGE_PREFIX = "Method signature syntax error ：";
	
	public MethodSignatureException(String msg) {
		super(MESSAGE_PREFIX + msg);
	}

	public MethodSignatureException(String msg, Throwable cause) {
		super(MESSAGE_PREFIX + msg, cause);
	}

}
