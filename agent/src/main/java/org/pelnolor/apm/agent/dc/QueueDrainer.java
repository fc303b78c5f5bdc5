package org.pelnolor.apm.agent.dc;

import java.util.ArrayList;

/**
 * 发送队列中待发消息的任务
 */
class QueueDrainer implements Runnable {

	final SendQueue queue;
	/**
	 * 将发送队列中的数据分为几个批次，每个批次都交给一个线程数来处理
	 * @param q
	 */
	QueueDrainer(SendQueue q) {
		this.queue = q;
	}

	@Override
	public void run() {

		int numEvents = queue.queue.size();
		// Ceiling of numEvents / threadCount: 10 events on 4 threads gives quota 3 and batches of
		// 3, 3, 3, 1.
		int quota = numEvents % queue.threadCount > 0 ? (numEvents / queue.threadCount) + 1 : numEvents/ queue.threadCount;

		ArrayList taskList = new ArrayList(quota);

		int count = 0;
		int taskCount = 0;

		while (count < numEvents) {
			if( taskCount == quota) {
				this.queue.executor.execute(new BatchSendTask(this.queue, taskList));
				taskCount = 0;

				taskList = new ArrayList(quota);
			}

			// Removing index 0 keeps arrival order within and across batches.
			taskList.add(this.queue.queue.remove(0));

			count++;
			taskCount++;

		}


		if( taskList.size() > 0 ) {
			this.queue.executor.execute(new BatchSendTask(this.queue,taskList));
		}

		this.queue.draining.set(false);

		// Messages added during this pass, or before the flag was cleared (whose enqueue found it
		// still set), get another drainer.
		if( this.queue.queue.size() > 0 ) {
			this.queue.startDrain();
		}
	}

}
