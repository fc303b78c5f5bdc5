/*
 * Runs forever on the sender's daemon thread. Each pass drains every ZeromqSender buffer, sends
 * each message over the shared socket and turns sampling off. It then sleeps for a time chosen
 * from how many messages the pass found. Fuller buffers give shorter sleeps, down to none when a
 * buffer was completely full.
 */
package org.pelnolor.apm.agent.dc;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMsg;
import org.pelnolor.apm.agent.hierarchy.Serializer;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.ZeromqMessage;

/**
 * 后台循环：取出各缓存中的消息并发送
 */
class SendLoop implements Runnable {
 

	/**
	 * Sets the switch on without checking its current state, unlike ZeromqSender.startSampling.
	 */
	public void startSampling() {
		ZeromqSender.logger.info("Start Samping...");
		AgentConfig.setSwitchOn(true);
	}


	@Override
	public void run() {

		for (;;) {
            int maxRecv = 0;
			int sumRecv = 0;
            int roundTripRecv = 0;
			try {
 				for (int i = 0; i < ZeromqSender.buffers.length; i++) {
					// One shared array serves every buffer, so each buffer's messages are sent
					// before the next buffer is drained into it.
					int s = ZeromqSender.buffers[i].drainTo(ZeromqSender.messages);

                    if (s > 0) {
                        roundTripRecv++;
                        maxRecv = Math.max(maxRecv, s);
                        sumRecv += s;
                    }

 					for (int j = 0; j < s; j++) {
						LogObjectMessage logObjectMessage = ZeromqSender.messages[j];
						if (logObjectMessage != null) {
                            //发送日志采样信息
                            long tn = ZeromqSender.transNum.incrementAndGet();
                            ZeromqMessage zeromqMessage = new ZeromqMessage(logObjectMessage.getLogType(), Serializer.toJson(logObjectMessage.getObjectMessage()));
                            zeromqMessage.setTransNum(tn);
                            zeromqMessage.setMasterIp(AgentConfig.getMasterIp());
                            ZMsg message = ZeromqSender.buildMessage(zeromqMessage);
                            if (message.send(ZeromqSender.socket)) {
                                ZeromqSender.logger.info("Send Message:{}", zeromqMessage);
                            } else {
                                ZeromqSender.logger.warn("Skip Message:{}", zeromqMessage);
                            }
						}
                    }
                }

                // Runs after every pass, so the switch that a full buffer turns on in
                // MessageBuffer.add is turned off once the buffers have been drained.
                ZeromqSender.stopSampling();

				if( sumRecv == 0 ) {
					Thread.sleep(1000);
					continue;
				} 
				 
				// Example with queueSize 1000: a largest buffer of 50 is under 100, so sleep 100
				// ms; 150 gives 50 ms; 400 gives 20 ms.
				if (maxRecv < ZeromqSender.queueSize/ 10) {
					Thread.sleep(100);
					continue;
				}

				if (maxRecv < ZeromqSender.queueSize/ 5) {
					Thread.sleep(50);
					continue;
				}

				if (maxRecv < ZeromqSender.queueSize/ 2) {
					Thread.sleep(20);
					continue;
				} 

				if (maxRecv < ZeromqSender.queueSize) {
                    // Example with queueSize 1000: 8 non-empty buffers, maxRecv 600, sumRecv 700;
                    // the limit is 8000, 700 is under 800, so sleep 10 ms. Passes that match no
                    // branch loop again at once.
                    int rationValue = roundTripRecv * ZeromqSender.queueSize; // 队列值上限
                    if (sumRecv < rationValue / 10) {
                        Thread.sleep(10);
                        continue;
                    }

                    if (sumRecv < rationValue / 5) {
                        Thread.sleep(5);
                        continue;
                    }
                }

 
			} catch (Throwable e) {
				// Catching Throwable keeps the thread alive. The rest of the pass is skipped and
				// the next one starts without sleeping; drained messages not yet sent are not put
				// back.
				ZeromqSender.logger.error("Send Message failed.",e);
 			}

		}
	}

}
