/*
 * Single-method contract taking a log message, allowed to throw IOException.
 */
package org.pelnolor.apm.agent.dc;

import java.io.IOException;

import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

/**
 * 消息发送的接口
 */
public interface MessageSender {

	void send(LogObjectMessage logObjectMessage) throws IOException;
}
