/*
 * Per-thread state for MethodExceptionStack: the stack of active method contexts, plus a flag that
 * stops further processing once it is set after a record is captured.
 */
package org.pelnolor.apm.agent.instrument.exception;

import java.util.Stack;

/**
 * 方法堆栈
 */
public class ThreadMethodStack {

	private Stack stack = new Stack();
	private boolean skipProcessing = false;

	public Stack getStack() {
		return this.stack;
	}

	public void setStack(Stack stack) {
		this.stack = stack;
	}

	/**
	 * 是否跳过处理，记录异常堆栈后由MethodExceptionStack设置
	 */
	public boolean isSkipProcessing() {
		return this.skipProcessing;
	}

	public void setSkipProcessing(boolean skipProcessing) {
		this.skipProcessing = skipProcessing;
	}
}
