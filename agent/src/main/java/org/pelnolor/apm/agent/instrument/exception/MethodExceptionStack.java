/*
 * Tracks, per thread, a stack of MethodContext objects pushed on method entry and popped on exit,
 * and turns that stack into an ExceptionRecord when an exception is reported. After a capture the
 * thread's skip flag stops further pushes, captures and variable recording until clearStack drops
 * the thread's state. A process-wide map holds the variable-name lists that MethodContext shares.
 */
package org.pelnolor.apm.agent.instrument.exception;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 方法异常堆栈
 */
public class MethodExceptionStack {
	private static ThreadLocal threadLocalStack = new ThreadLocal();
	/**
	 * Shared by all threads, read and written under the class lock. Entries stay until clearList
	 * removes them.
	 */
	private static Map localVarsNamesCache = new HashMap();

	public static void recordMethodContext(MethodContext methodContext) {
		ThreadMethodStack threadMethodStack = (ThreadMethodStack) threadLocalStack.get();
		if (threadMethodStack == null) {
			threadMethodStack = new ThreadMethodStack();
			threadLocalStack.set(threadMethodStack);
		}
		// Once a record has been captured on this thread, new contexts are not pushed.
		if (threadMethodStack.isSkipProcessing()) {
			return;
		}

		threadMethodStack.getStack().push(methodContext);
	}

	/**
	 * 清理当前异常堆栈
	 */
	public static void clearStack(){
		threadLocalStack.remove();
	}

	public static void removeMethodContext() {
		ThreadMethodStack threadMethodStack = (ThreadMethodStack) threadLocalStack.get();
		if (threadMethodStack == null) {
			return;
		}

		Stack stack = threadMethodStack.getStack();
		// An empty stack is left as it is, so an unmatched remove does nothing.
		if (stack.size() > 0)
			stack.pop();
	}

	public static void recordStack(Throwable throwable) {
		ThreadMethodStack threadMethodStack = (ThreadMethodStack) threadLocalStack.get();
		if (threadMethodStack == null) {
			return;
		}
		if (threadMethodStack.isSkipProcessing()) {
			return;
		}

		Stack stack = threadMethodStack.getStack();
		if (stack.empty()) {
			return;
		}

		// Elements come from the bottom of the stack, the outermost call, to the top, and the
		// record holds these same context objects.
		Enumeration elements = stack.elements();
		ExceptionRecord record = new ExceptionRecord();
		while (elements.hasMoreElements()) {
			MethodContext context = (MethodContext) elements.nextElement();
			record.addMethodContext(context);
			record.setTimestamp(new Date());
			record.setDescription(throwable.getClass().getSimpleName());
		}

		// Only the innermost context is popped; the rest stay on the stack while the skip flag
		// blocks further work.
		stack.pop();
		threadMethodStack.setSkipProcessing(true);
		record.setTimestamp(new Date());
		ExceptionRecordHolder.addRecord(record);

	}

	/**
	 * 获得方法的变量名列表，不存在时创建
	 * @param methodIdentifier 方法唯一标识
	 */
	public static synchronized List getMethodVarList(String methodIdentifier) {
		if (!localVarsNamesCache.containsKey(methodIdentifier)) {
			localVarsNamesCache.put(methodIdentifier, new ArrayList());
		}
		return (List) localVarsNamesCache.get(methodIdentifier);
	}

	/**
	 * 是否是跳过的方法
	 */
	public static boolean skipProcessMethod() {
		ThreadMethodStack threadMethodStack = (ThreadMethodStack) threadLocalStack.get();
		if (threadMethodStack != null) {
			return threadMethodStack.isSkipProcessing();
		}
		// With no state on this thread, processing is skipped, so variables are recorded only
		// after recordMethodContext has run on it.
		return true;
	}

	@Deprecated
	public static synchronized void clearList(String methodIdentifier) {
		if (localVarsNamesCache.containsKey(methodIdentifier))
			localVarsNamesCache.remove(methodIdentifier);
	}
}
