/*
 * Plain holder for an exception's type name, message and stack trace elements, filled through
 * setters.
 */
package org.pelnolor.apm.agent.common.context.message;

public class ExceptionDetail implements ExceptionMessage {

	private String exceptionType;
	private String message;
	private StackTraceElement[] stackTrace;

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(final String exceptionType) {
		this.exceptionType = exceptionType;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to it show through.
	 */
	public StackTraceElement[] getStackTraceElement() {
		return stackTrace;
	}

	public void setStackTraceElement(final StackTraceElement stacktrace[]) {
		stackTrace = stacktrace;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

}
