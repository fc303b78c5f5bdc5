/*
 * Unbounded Vector of messages drained by a fixed pool with one thread per available processor.
 * enqueue appends and calls startDrain. The draining flag lets at most one QueueDrainer be
 * scheduled until that drainer clears it.
 */
package org.pelnolor.apm.agent.dc;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

public class SendQueue {
	/**
	 * 消息缓冲队列
	 */
	Vector queue;

	/**
	 * 后台线程池
	 */
	ExecutorService executor;

	/**
	 * 底层实际发送消息对象的封装
	 */
	MessageSender sender;
	/**
	 * 主机core个数
	 */
	int threadCount;
	/**
	 * 是否正在往通道中推送数据
	 */
	volatile AtomicBoolean draining;
	/**
	 * The AsyncSenderProxy whose construction created this queue.
	 */
	final AsyncSenderProxy proxy;
	
	SendQueue(AsyncSenderProxy proxy) {
		this.proxy = proxy;
		this.draining = new AtomicBoolean(false);
		queue = new Vector();
		threadCount = Runtime.getRuntime().availableProcessors();
		executor = Executors.newFixedThreadPool(threadCount);
	}

	public void enqueue(LogObjectMessage message) {
		// Null messages are dropped before they reach the queue.
		if (message == null) {
			return;
		}

		queue.add(message);
		startDrain();

	}


	public void startDrain() {
		// Only the caller that flips false to true submits a drainer; the others rely on the
		// running drainer's recheck after it clears the flag.
		if( draining.compareAndSet(false, true)) {
			executor.execute(new QueueDrainer(this));
		}

	}

	public int size() {
		return this.queue.size();
	}
}
