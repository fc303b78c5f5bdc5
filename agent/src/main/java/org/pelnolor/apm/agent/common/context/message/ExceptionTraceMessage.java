/*
 * Exception report holding the method context list, the exception type name and a start time. It
 * is tagged MessageType.ExceptionTraceMessage unless setMessageType changes the tag.
 */
package org.pelnolor.apm.agent.common.context.message;

import java.util.Date;
import java.util.List;

import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.annotation.JSONField;

public class ExceptionTraceMessage implements ExceptionMessage {

	private MessageType messageType = MessageType.ExceptionTraceMessage;
	private String exceptionType;
	private List methodContext;
	
	/**
	 * fastjson writes this date as yyyy-MM-dd HH:mm:ss text instead of a timestamp.
	 */
	@JSONField(format="yyyy-MM-dd HH:mm:ss")
	private Date startTime;
	
	
	public ExceptionTraceMessage(List methodContext, String exceptionType, Date startTime){
		this.methodContext = methodContext;
		this.exceptionType = exceptionType;
		this.startTime = startTime;
	}

	public List getMethodContext() {
		return methodContext;
	}
	public void setMethodContext(List methodContext) {
		this.methodContext = methodContext;
	}
	
	/**
	 * Returns the enum constant's name, because MessageType does not override toString, rather
	 * than its numeric code.
	 */
	public String getMessageType() {
		return messageType.toString();
	}

	
	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public String getExceptionType() {
		return exceptionType;
	}


	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}
	
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	
	
}
