package org.pelnolor.apm.agent.dc;

/**
 * Client code sent as the second frame of every data message and rule request.
 */
public enum ClientType {

	C_CLIENT;

	/**
	 * The constant name; the collector only routes on it, and the stand-in reads the last frame alone.
	 */
	public String getCode() {
		return name();
	}
}
