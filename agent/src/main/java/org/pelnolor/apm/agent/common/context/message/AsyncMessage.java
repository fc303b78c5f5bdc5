/*
 * Records one unsampled trace or task. The constructor stamps a wall-clock start and a monotonic
 * start, getNext later turns the monotonic one into the elapsed interval, and the getters expose
 * the values to be sent, with the start time formatted as text.
 */
package org.pelnolor.apm.agent.common.context.message;

import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.annotation.JSONField;
import org.pelnolor.apm.agent.hierarchy.TimeFormatter;

/**
 * Stands for an unsampled trace or task; sent alone as the UrlRecordMessage.
 */
public class AsyncMessage implements Link {
	private String msgType;
	private String agentId;
	private String serviceId;
	private String url;
	/**
	 * Transient, as is startNanos, so Java serialization skips both; startTime only leaves the
	 * object as the formatted getStartTime text.
	 */
	private transient long startTime;
	private transient long startNanos;
	/**
	 * Elapsed nanoseconds, 0 until getNext has run.
	 */
	private long interval;

	public AsyncMessage(MessageType type, String agentId, String serviceId, String url) {
		this.startTime = System.currentTimeMillis();
		this.startNanos = System.nanoTime();
		// Kept as the decimal text of the type's value, e.g. a value of 3 gives "3".
		this.msgType = String.valueOf(type.getValue());
		this.agentId = agentId;
		this.serviceId = serviceId;
		this.url = url;
	}

	/**
	 * Measures the time since construction, as BaseMessage does; a negative difference is 0.
	 */
	@Override
	@JSONField(serialize=false)
	public Link getNext() {
		// Each call measures again from construction, so the last call before sending decides the
		// value.
		this.interval = System.nanoTime() - startNanos;
		if (interval < 0) {
			interval = 0;
		}
		return this;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getUrl() {
		return url;
	}

	public String getStartTime() {
		return TimeFormatter.formatDateTime(startTime);
	}

	public long getInterval() {
		return interval;
	}
}
