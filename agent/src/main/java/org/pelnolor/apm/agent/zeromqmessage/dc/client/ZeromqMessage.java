/*
 * Carries one message's log type and text, with a transaction number and master IP filled in by
 * setters after construction; two APM type names are shared through static getters.
 */
package org.pelnolor.apm.agent.zeromqmessage.dc.client;

import java.io.Serializable;

/**
 * Zeromq Message property
 */
public class ZeromqMessage implements Serializable {

	private static final long serialVersionUID = 3842106532602967279L;

	private static final String APM_TRACE 	= "apm.trace";
	private static final String APM_PRIVATE_DELOYMENT = "apm.private.deployment";
	private String logType;
	
	/** 消息内容 */
	private String logMessage;

	/**
	 * Stays 0 until setTransNum is called, so toString prints transNum:0 for a message never
	 * numbered.
	 */
	private long transNum;
	
	private String masterIp;
	

	public ZeromqMessage(String logType, String logMessage)
	{
		this.logType = logType;
		this.logMessage = logMessage;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * @return the transNum
	 */
	public long getTransNum() {
		return transNum;
	}

	/**
	 * @param transNum the transNum to set
	 */
	public void setTransNum(long transNum) {
		this.transNum = transNum;
	}
	
	public static String getApmTraceType() {
		return APM_TRACE;
	}
	
	public static String getApmPrivateDeloyment() {
		return APM_PRIVATE_DELOYMENT;
	}
	
	public String getLogMessage()
	{
		return logMessage;
	}
	@Override
	public String toString() {
		// For transNum 42 and logMessage "abc" this yields "transNum:42,abc"; logType and masterIp
		// are left out.
		return "transNum:" + transNum + "," + logMessage;
	}

	
	public String getMasterIp() {
		return masterIp;
	}

	public void setMasterIp(String masterIp) {
		this.masterIp = masterIp;
	}
}
