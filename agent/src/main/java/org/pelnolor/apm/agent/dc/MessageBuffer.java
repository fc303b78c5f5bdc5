/*
 * Fixed-capacity array of pending messages guarded by a busy-wait lock on an AtomicBoolean.
 * Producer threads append with add, which sleeps in 1 ms steps while the array is full. The send
 * thread removes everything at once with drainTo, copying into an array it supplies.
 */
package org.pelnolor.apm.agent.dc;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

/**
 * 消息缓存，由自旋锁保护
 */
class MessageBuffer {
	
	private static final AgentLogger logger = LoggerFactory.getLogger(MessageBuffer.class);

	LogObjectMessage[] messages;
	volatile int size;
	AtomicBoolean lock;

	public MessageBuffer() {
		messages = new LogObjectMessage[ZeromqSender.queueSize];
 		size = 0;
 		lock = new AtomicBoolean(false);
	}

	public void add(LogObjectMessage message) {

		// A full buffer turns the sampling switch on and retries every millisecond until drainTo
		// frees room; an interrupt is logged and the loop goes on.
		for (;;) {

			if (tryAdd(message)) {
				return;
			}

 			ZeromqSender.startSampling();

			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				logger.error(e);
			}
 
		}

	}

	private void lockMessageQueue() {

		// Spins without yielding; each failed attempt logs when debug logging is on.
		while (!lock.compareAndSet(false, true)) {
			if (AgentConfig.isDebugLogEnabled()) {
				logger.debug("lock happend when locking");
			}

		}
	}

	private void unlockMessageQueue() {

		while (!lock.compareAndSet(true ,false )) {
			if (AgentConfig.isDebugLogEnabled()) {
				logger.debug("lock happend when unlocking");
			}
		}

	}

	private boolean tryAdd(LogObjectMessage message) {

		lockMessageQueue();

		if (size < ZeromqSender.queueSize) {
			messages[size] = message;
			size++;

			unlockMessageQueue();
			return true;
		}

		unlockMessageQueue();

		return false;
		
 	}

	public int drainTo(LogObjectMessage[] target) {

		// The empty check is made without taking the lock and returns 0 at once.
		if ( this.size == 0) {
			return 0;
		}

		lockMessageQueue();

		for (int i = 0; i < target.length; i++) {
			target[i]= null;
		}

		// target must be at least size long; example: size 3 with a 1000-slot target fills slots 0
		// to 2, leaves the rest null and returns 3.
		System.arraycopy(messages, 0, target, 0, size);

		// Nulling the slots drops the buffer's references to messages already handed over.
		for (int i = 0, msgSize = this.size; i < msgSize; i++) {
			messages[i]= null;
		}

		int msgCount = this.size;

		this.size = 0;

		unlockMessageQueue();

		return msgCount;
	}
}
