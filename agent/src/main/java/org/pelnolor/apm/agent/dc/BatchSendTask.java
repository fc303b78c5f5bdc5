/*
 * Sends one batch of queued messages on a pool thread, one at a time, through the queue's sender
 * as it is when each message is sent.
 */
package org.pelnolor.apm.agent.dc;

import java.util.ArrayList;
import java.util.Iterator;

import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

/**
 * 一个批次的消息封装成一个任务，交由底层具体实现类MessageSender实现数据发送
 */
class BatchSendTask implements Runnable {

	ArrayList batch;
	final SendQueue owner;

	public BatchSendTask(SendQueue q, ArrayList batch) {
		owner = q;
		this.batch = batch;
	}

	public void run() {
		try {
			// A failure prints its stack trace and abandons the rest of this batch; other batches
			// are unaffected.
			for (Iterator i = batch.iterator(); i.hasNext();) {
				owner.sender.send((LogObjectMessage) i.next());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
