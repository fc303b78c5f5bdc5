/*
 * Holds one captured exception event: the method contexts on the thread's stack at capture time,
 * the thrown type's simple name as description, and the capture time.
 * MethodExceptionStack.recordStack fills it and hands it to ExceptionRecordHolder.
 */
package org.pelnolor.apm.agent.instrument.exception;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 异常记录 <br /><br />
 * <li>{@link MethodExceptionStack}
 * <li>{@link ExceptionRecordHolder}
 */
public class ExceptionRecord {
	private List methodContexts = new ArrayList();
	private String description;
	private Date timestamp;

	public List getMethodContexts() {
		return this.methodContexts;
	}

	public void setMethodContexts(List methodContexts) {
		this.methodContexts = methodContexts;
	}

	public void addMethodContext(MethodContext methodContext) {
		this.methodContexts.add(methodContext);
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
