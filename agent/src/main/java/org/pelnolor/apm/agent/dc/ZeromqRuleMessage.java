/*
 * Serializable reply carrying sampling rule text, an exception package list, a master IP and an
 * exception depth. It exposes them through plain getters and setters. getExceptionPackages returns
 * the stored array itself, so callers share and can change it.
 */
package org.pelnolor.apm.agent.dc;

import java.io.Serializable;

/**
 * Zeromq返回到客户端时的包装对象
 */
public class ZeromqRuleMessage implements Serializable {

	/**
	 * Fixed serialVersionUID so serialized replies stay readable across builds.
	 */
	private static final long serialVersionUID = 7162235329316151165L;

	/**
	 * 采样规则DSL
	 */
	private String aopXml;

	/**
	 * 视为无用包裹的例外列表，具体应用见异常堆栈消息处理
	 */
	private String[] exceptionPackages;

	private String masterIp;

	/**
	 * Stays 0 when never set.
	 */
	private int exceptionDepth;

	public String getAopXml() {
		return aopXml;
	}

	public void setAopXml(String aopXml) {
		this.aopXml = aopXml;
	}

	public String[] getExceptionPackages() {
		return exceptionPackages;
	}

	public void setExceptionPackages(String[] exceptionPackages) {
		this.exceptionPackages = exceptionPackages;
	}

	public String getMasterIp() {
		return masterIp;
	}

	public void setMasterIp(String masterIp) {
		this.masterIp = masterIp;
	}

	public int getExceptionDepth() {
		return exceptionDepth;
	}

	public void setExceptionDepth(int exceptionDepth) {
		this.exceptionDepth = exceptionDepth;
	}
	
	
}
