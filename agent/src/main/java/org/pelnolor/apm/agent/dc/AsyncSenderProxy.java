/*
 * Makes sending asynchronous: all instances share one SendQueue created on first construction, and
 * send only enqueues the message for pool threads to deliver later.
 */
package org.pelnolor.apm.agent.dc;

import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

public class AsyncSenderProxy implements MessageSender {

	private static volatile SendQueue sharedQueue;
	private static final Byte lock = 1;
	
	public AsyncSenderProxy(MessageSender base) {
		// Double-checked creation under the lock builds the shared queue exactly once.
		if (AsyncSenderProxy.sharedQueue == null) {
			synchronized (AsyncSenderProxy.lock) {
				if (AsyncSenderProxy.sharedQueue == null) {
					AsyncSenderProxy.sharedQueue = new SendQueue(this);
				}
			}
		}

		// Each new proxy replaces the shared queue's sender, so every proxy delivers through the
		// most recently given base.
		AsyncSenderProxy.sharedQueue.sender = base;
	}

	@Override
	public void send(LogObjectMessage message) {
		sharedQueue.enqueue(message);

	}

}
