/*
 * Turns log messages into ZeroMQ PUSH traffic in two stages. send only appends to one of several
 * fixed-size MessageBuffers, chosen by the calling thread's id. A daemon SendLoop thread started
 * by the constructor drains every buffer into the shared messages array, numbers each message from
 * transNum, frames it with buildMessage and writes it to the static socket. Buffers, array, socket
 * and counter are static and shared by every instance. The AgentConfig sampling switch goes on
 * when a buffer is full and off after each SendLoop pass.
 */
package org.pelnolor.apm.agent.dc;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.org.zeromq.ZFrame;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMQ;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMsg;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.ZeromqMessage;

/**
 * 采用zeromq的发送
 */
public class ZeromqSender implements MessageSender {

	/**
	 * Shared with SendLoop, which logs through it.
	 */
	static final AgentLogger logger = LoggerFactory.getLogger(ZeromqSender.class);

	/**
	 * Incremented by SendLoop before each send, so the first message gets 1.
	 */
	static AtomicLong transNum = new AtomicLong(0);

    /**
     * System property that, when set, replaces the configured central address.
     */
    private final static String centralPropertyKey = "apm.data.process.central";

	/**
	 * Number of per-thread buffers; send takes a thread id modulo this, so it must be positive.
	 */
	private static final int threadCount = AgentConfig.getMessageRow();

	/**
	 * Capacity of each buffer and length of messages; SendLoop's sleep thresholds are fractions of
	 * it.
	 */
	static final int queueSize = AgentConfig.getMessageColumn();

    /**
     * Created with one I/O thread; the socket belongs to this context.
     */
    private ZMQ.Context zmqContext;

	static ZMQ.Socket socket;

	/**
	 * 消息缓存队列
	 */
	static volatile MessageBuffer[] buffers = new MessageBuffer[threadCount];

	/**
	 * Drain target for MessageBuffer.drainTo; it has the same length as a buffer's capacity, so a
	 * full buffer fits.
	 */
	static LogObjectMessage[] messages = new LogObjectMessage[queueSize];

	/**
	 * Encodes the payload frame in buildTraceMessage; private deployment uses JSON text instead.
	 */
	private static Serializer serializer = new DefaultMessageCodec();

	private final String centralAddress;

	public ZeromqSender() {

		// Buffers are filled before the send thread starts, so SendLoop finds no null entries.
		for (int i = 0; i < buffers.length; i++) {
			buffers[i] = new MessageBuffer();
		}
		Thread sendThread = new Thread(new SendLoop(), "SendChecker-");
		sendThread.setDaemon(true);
		sendThread.start();


        // The property value, or the configured one when it is unset, is passed to connect as the
        // endpoint.
        centralAddress =  System.getProperty(centralPropertyKey)==null ? AgentConfig.getApmPort(): System.getProperty(centralPropertyKey);

        zmqContext  =ZMQ.context(1);
        socket = zmqContext.socket(ZMQ.PUSH);
        socket.setSndHWM(AgentConfig.getMessageHwm());
        // A zero send timeout makes each send return at once; at the high-water mark the send
        // fails and SendLoop logs the message as skipped.
        socket.setSendTimeOut(0);
        socket.connect(centralAddress);
        logger.info("data send to:" + centralAddress);

	}


	/**
	 *将消息对象放入消息对象的缓存
	 * @param message
	 */
	@Override
	public void send(LogObjectMessage message) {
		long tid = Thread.currentThread().getId();


		// Example: with threadCount 4, thread id 10 maps to buffer 2; threads whose ids share a
		// remainder share a buffer and its spin lock.
		int index = (int) (tid % threadCount);

		buffers[index].add(message);
	}


	/**
	 * 构造
	 * @param zeromqMessage
	 * @return
	 * @throws IOException
	 */
	static ZMsg buildMessage(ZeromqMessage zeromqMessage) throws IOException {
        // Private deployment sends a marker plus JSON text; otherwise the codec's bytes follow the
        // trace header frames.
        if(AgentConfig.isPrivateDeployment()){
			return buildPrivateMessage(zeromqMessage);
        }else {
			return buildTraceMessage(zeromqMessage);
        }
    }


    /**
     * 构造一个ZMsg对象
     * @param zeromqMessage
     * @return
     */
    private static ZMsg buildPrivateMessage(ZeromqMessage zeromqMessage) {
        // Rejects null with NullPointerException before any frame is built.
        if(null == zeromqMessage){
            throw new NullPointerException("zeromqMessage is null in private deployment.");
        }
        ZMsg msg = new ZMsg();
        // Frame order: private-deployment marker first, JSON of the whole message second.
        msg.addFirst(ZeromqMessage.getApmPrivateDeloyment());
        msg.addLast(JSON.toJSONString(zeromqMessage));
        return msg;
    }


	/**
	 * 开启采样
	 */
	public static void startSampling() {
		// Logs only on an actual off-to-on change; repeated calls while full stay quiet.
		if (!AgentConfig.isSwitchOn()) {
			logger.info("Start Samping...");
			AgentConfig.setSwitchOn(true);
		}
	}

	/**
	 * 停止采样
	 */
	public static void stopSampling() {
		// Already off means nothing is logged or changed.
		if (!AgentConfig.isSwitchOn())
			return;

		logger.info("Stop Samping...");
		AgentConfig.setSwitchOn(false);
	}


	/**
	 * 构造一个ZMsg对象
	 * @param zeromqMessage
	 * @return
	 * @throws IOException
	 */
	private static ZMsg buildTraceMessage(ZeromqMessage zeromqMessage) throws IOException {
		ZMsg msg = new ZMsg();
		// addFirst prepends, so the final frames are empty frame, client code, trace type, then
		// the serialized payload added last.
		msg.addFirst(ZeromqMessage.getApmTraceType());
		msg.addFirst(ClientType.C_CLIENT.getCode());
		msg.addFirst(new ZFrame(new byte[0]));		
		msg.addLast(serializer.serialize(zeromqMessage));
		return msg;
	}


}
