/*
 * Serializable request naming the asking service IP, whether it wants configuration or a switch
 * change, and a master IP. It holds plain fields with getters and setters and no validation, so
 * null values pass through unchanged.
 */
package org.pelnolor.apm.agent.dc;

import java.io.Serializable;

public class ZeromqRequestRuleMessage implements Serializable {

	/**
	 * Fixed serialVersionUID keeps Java serialization compatible; changing it makes earlier
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 8993317574571415734L;

	/**
	 * 从哪个Server节点
	 */
	private String serviceIp;
	
	/**
	 * 从配置中心拉取具体配置信息CONFIG 或者切换操作SWITCH
	 */
	private ZeromqRequestType type;

	/**
	 * 切换操作代表开启中心IP
	 */
	String masterIp;

	public ZeromqRequestRuleMessage(String serviceIp, ZeromqRequestType type,
			String masterIp) {
		super();
		this.serviceIp = serviceIp;
		this.type = type;
		this.masterIp = masterIp;
	}

	public String getServiceIp() {
		return serviceIp;
	}

	public void setServiceIp(String serviceIp) {
		this.serviceIp = serviceIp;
	}


	public ZeromqRequestType getType() {
		return type;
	}

	public void setType(ZeromqRequestType type) {
		this.type = type;
	}

	public String getMasterIp() {
		return masterIp;
	}

	public void setMasterIp(String masterIp) {
		this.masterIp = masterIp;
	}
	
	
}
