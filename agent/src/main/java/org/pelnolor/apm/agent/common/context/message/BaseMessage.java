/*
 * Common data of a traced call message: type code, class, method and timing. The start time is
 * taken at construction and getNext() records the elapsed nanoseconds. fastjson annotations keep
 * the descriptor and the raw start time out of the JSON and emit the formatted start time instead.
 */
package org.pelnolor.apm.agent.common.context.message;

import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.annotation.JSONField;
import org.pelnolor.apm.agent.hierarchy.TimeFormatter;

public class BaseMessage implements Link {
	private String msgType;
	private String className;
	private String methodName;
	private transient String methodDescriptor;
	private transient long startTime;
	private transient long startNanos;
	private long interval;

	public BaseMessage(MessageType type, String className,
			String methodName, String methodDescriptor) {
		// Wall-clock millis feed the displayed start time; the nanoTime reading serves only to
		// measure the interval.
		this.startTime = System.currentTimeMillis();
		this.startNanos = System.nanoTime();
		this.msgType = String.valueOf(type.getValue());
		this.className = className;  
		this.methodName = methodName;
		this.methodDescriptor = methodDescriptor;
	}

	@Override
	@JSONField(serialize=false)
	public Link getNext() {
		// Each call overwrites the interval with the time since construction; a negative
		// difference is stored as 0.
		this.interval = System.nanoTime() - startNanos;
		if(interval<0){
			interval=0;
		}
		return this;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	@JSONField(serialize=false)
	public String getMethodDescriptor() {
		return methodDescriptor;
	}

	@JSONField(serialize=false)
	public long getStartTime() {
		return startTime;
	}

	@JSONField(name="startTime")
	public String getStartTimeStr() {
		return TimeFormatter.formatDateTime(startTime);
	}

	public long getInterval() {
		return interval;
	}

}
