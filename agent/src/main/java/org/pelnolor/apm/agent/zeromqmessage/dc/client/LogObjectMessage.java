/*
 * Pairs a log type with a copy of a field map; as logType is transient, a deserialized instance
 * has it null.
 */
package org.pelnolor.apm.agent.zeromqmessage.dc.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LogObjectMessage implements Serializable
{

	private static final long VERSION_UID = -730283292160028687L;
	
	private transient String logType;
	
	Map objectMessage;

	@SuppressWarnings("unchecked")
	public LogObjectMessage(String logType, Map map)
	{
		this.logType = logType;
		// A null map throws NullPointerException here.
		this.objectMessage = new HashMap(map);
	}

	public String getLogType()
	{
		return logType;
	}

	public Map getObjectMessage()
	{
		return objectMessage;
	}
}
