/*
 * The two request kinds: configuration pull or sampling switch operation.
 */
package org.pelnolor.apm.agent.dc;

public enum ZeromqRequestType {

	/**
	 *拉取配置
	 */
	CONFIG,

	/**
	 * 采样开关操作
	 */
	SWITCH

}
