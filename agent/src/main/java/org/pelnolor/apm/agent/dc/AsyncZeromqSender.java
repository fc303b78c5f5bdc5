/*
 * Queues log messages from any caller and sends them from a single daemon thread over a ZeroMQ
 * PUSH socket to the central data address. send() only offers each message to a bounded queue.
 * runSendLoop takes each message, adds a sequence number and the master IP, frames it for the
 * deployment type and pushes it. The constructor calls start(), which creates the queue and socket
 * that send() and the loop rely on. On an unexpected error the loop closes the socket and context
 * and hands over to SenderRestarter, which calls start() again on the same instance and queue.
 */
package org.pelnolor.apm.agent.dc;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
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

public class AsyncZeromqSender implements MessageSender {

    private static final AgentLogger logger = LoggerFactory.getLogger(AsyncZeromqSender.class);

    private static final String centralAddressProperty = "apm.data.process.central";
    private final String centralAddress;

    private static final int DEFAULT_QUEUE_SIZE = 20000;

    /**
     * Read by the loop on each pass; stop() clears it so that the interrupted loop exits instead
     * of waiting on the queue again.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private ZMQ.Context zmqContext;
    private ZMQ.Socket zmqSocket;

    /** 通信线程 */
    Thread senderThread;

    /** 消息队列 */
    private BlockingQueue messageQueue;
    private int queueCapacity;
    /**
     * Sequence numbers start at 1 and keep counting across restarts, because the counter belongs
     * to the instance.
     */
    private AtomicLong transNumCounter = new AtomicLong();

    private Serializer messageCodec = new DefaultMessageCodec();

    public AsyncZeromqSender() {
        this(DEFAULT_QUEUE_SIZE);
    }

    public AsyncZeromqSender(int queueCapacity) {
        // When the system property is set it overrides the configured port value as the connect
        // address.
        this.centralAddress = System.getProperty(centralAddressProperty) == null
                ? AgentConfig.getApmPort()
                : System.getProperty(centralAddressProperty);
        this.queueCapacity = queueCapacity;
        start();
    }

    public void start() {
        // On a restart the existing queue is kept, so messages still waiting survive the
        // reconnect.
        if (messageQueue == null) {
            messageQueue = new ArrayBlockingQueue(queueCapacity);
        }
        connect();

        running.set(true);
        senderThread = new Thread(new SenderTask(this));
        // Daemon, so a running sender does not keep the JVM alive.
        senderThread.setDaemon(true);
        senderThread.setName("ZeromqAsyncSender");
        senderThread.start();
    }

    final void runSendLoop() {
        while (running.get()) {
            try {
                // Blocks until a message arrives; the raw queue only receives LogObjectMessage
                // objects from send().
                LogObjectMessage logObjectMessage = (LogObjectMessage) messageQueue.take();
                long transNum = transNumCounter.incrementAndGet();
                ZeromqMessage message = new ZeromqMessage(logObjectMessage.getLogType(), org.pelnolor.apm.agent.hierarchy.Serializer.toJson(logObjectMessage.getObjectMessage()));
                message.setTransNum(transNum);
                message.setMasterIp(AgentConfig.getMasterIp());
                // The socket has a zero send timeout, so once the high-water mark is reached the
                // push does not wait and reports false, and the message is only logged as skipped.
                if (buildMessage(message).send(zmqSocket)) {
                    logger.info("SendTo:" + centralAddress + ",Send Message:" + message);
                } else {
                    logger.info("SkipSendTo:" + centralAddress + ",Skip Message:" + message);
                }
            } catch (InterruptedException e) {
                if (AgentConfig.isDebugLogEnabled()) {
                    logger.debug("Zeromq Asyn sender interrupted.");
                }
            } catch (Throwable e) {
                logger.error("Internal StatsE/ZMQ error", e);
                // The restarter joins this thread, so returning here is what lets it go on to
                // start().
                disconnect();
                new SenderRestarter(this).start();
                return;
            }
        }
    }

    private ZMsg buildMessage(ZeromqMessage message) throws IOException {
        if (AgentConfig.isPrivateDeployment()) {
            return buildPrivateMessage(message);
        } else {
            return buildStandardMessage(message);
        }
    }

    /**
     * Each addFirst goes in front of the previous one, so the frames come out as an empty
     * delimiter, the client code, the trace type and then the serialized body.
     */
    private ZMsg buildStandardMessage(ZeromqMessage message) throws IOException {
        ZMsg msg = new ZMsg();
        msg.addFirst(ZeromqMessage.getApmTraceType());
        msg.addFirst(ClientType.C_CLIENT.getCode());
        msg.addFirst(new ZFrame(new byte[0]));
        msg.addLast(messageCodec.serialize(message));
        return msg;
    }

    /**
     * Only two frames: the private-deployment type and the message as JSON text.
     */
    private ZMsg buildPrivateMessage(ZeromqMessage message) {
        if (null == message) {
            throw new NullPointerException("zeromqMessage is null in private deployment.");
        }

        ZMsg msg = new ZMsg();
        msg.addFirst(ZeromqMessage.getApmPrivateDeloyment());
        msg.addLast(JSON.toJSONString(message));
        return msg;
    }

    public void stop() {
        if (running.getAndSet(false)) {
            senderThread.interrupt();
            try {
                logger.info("Waiting for sender thread to stop " + centralAddress);
                // Waits for the loop to leave before the socket is closed, so the socket is not
                // closed during a send.
                senderThread.join();
            } catch (InterruptedException e) {
                logger.warn("Interrupted waiting for Zeromq Asnc sender.");
            }
            disconnect();
        }
    }

    private void connect() {
        logger.info("Start ZeroMQ...");
        zmqContext = ZMQ.context(1);
        zmqSocket = zmqContext.socket(ZMQ.PUSH);
        zmqSocket.setSndHWM(AgentConfig.getMessageHwm());
        zmqSocket.setSendTimeOut(0);
        zmqSocket.connect(centralAddress);
        logger.info("data send to:" + centralAddress);
    }

    private void disconnect() {
        logger.info("Disconnecting from master on address " + centralAddress);
        zmqSocket.close();
        logger.info("Stop Zeromq.");
        zmqContext.term();
    }

    @Override
    public void send(LogObjectMessage message) {
        // Never blocks: offer returns false when the queue is full, and the message is then
        // dropped without notice.
        messageQueue.offer(message);
    }

}
