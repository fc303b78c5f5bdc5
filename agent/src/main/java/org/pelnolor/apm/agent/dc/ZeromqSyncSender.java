/*
 * Sends each log message to the central data address on the caller's own thread over a ZeroMQ PUSH
 * socket. All sockets come from one shared context. getSocket gives each thread its own socket on
 * first use and records it in a map guarded by that map's lock. This lets the sockets of ended
 * threads, and in close() every remaining socket, be closed. Messages are framed by deployment
 * type, in the same layout the asynchronous sender uses.
 */
package org.pelnolor.apm.agent.dc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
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

public class ZeromqSyncSender implements MessageSender {

    private static final AgentLogger logger = LoggerFactory.getLogger(ZeromqSyncSender.class);

    private static final String centralAddressProperty = "apm.data.process.central";
    private final String centralAddress;

    private ZMQ.Context zmqContext;
    /**
     * Gives each thread its own socket without locking, since ZeroMQ sockets are not meant to be
     * shared between threads.
     */
    private ThreadLocal<ZMQ.Socket> threadSocket = new ThreadLocal<ZMQ.Socket>();
    /**
     * Every thread's socket, so that close() and the sockets of ended threads can be closed.
     */
    private final Map<Thread, ZMQ.Socket> sockets = new HashMap<Thread, ZMQ.Socket>();

    private Serializer messageCodec = new DefaultMessageCodec();

    /**
     * Static, so every instance shares one sequence, which starts at 1.
     */
    private static AtomicLong transNumCounter = new AtomicLong(0);

    public ZeromqSyncSender() {
        this.centralAddress = System.getProperty(centralAddressProperty) == null
                ? AgentConfig.getApmPort()
                : System.getProperty(centralAddressProperty);
        zmqContext = ZMQ.context(1);
    }

    @Override
    public void send(LogObjectMessage message) throws IOException {
        ZeromqMessage zeromqMessage = new ZeromqMessage(
                message.getLogType(), org.pelnolor.apm.agent.hierarchy.Serializer.toJson(message.getObjectMessage()));
        zeromqMessage.setTransNum(transNumCounter.incrementAndGet());
        zeromqMessage.setMasterIp(AgentConfig.getMasterIp());

        // When send returns false the message is logged as skipped and not retried.
        if (buildMessage(zeromqMessage).send(getSocket())) {
            logger.info("SendTo:" + centralAddress + ",Send Message:" + zeromqMessage);
        } else {
            logger.info("SkipSendTo:" + centralAddress + ",Skip Message:" + zeromqMessage);
        }
    }

    private ZMsg buildMessage(ZeromqMessage message) throws IOException {
        if (AgentConfig.isPrivateDeployment()) {
            return buildPrivateMessage(message);
        } else {
            return buildStandardMessage(message);
        }
    }

    private ZMsg buildStandardMessage(ZeromqMessage zeromqMessage) throws IOException {
        ZMsg msg = new ZMsg();
        msg.addFirst(ZeromqMessage.getApmTraceType());
        msg.addFirst(ClientType.C_CLIENT.getCode());
        // Each addFirst goes in front, so the frames end up as an empty delimiter, the client
        // code, the trace type and the serialized body.
        msg.addFirst(new ZFrame(new byte[0]));
        msg.addLast(messageCodec.serialize(zeromqMessage));
        return msg;
    }

    private ZMsg buildPrivateMessage(ZeromqMessage zeromqMessage) {
        if (null == zeromqMessage) {
            throw new NullPointerException("zeromqMessage is null in private deployment.");
        }

        // Sets the master IP again just before it is written into the JSON.
        zeromqMessage.setMasterIp(AgentConfig.getMasterIp());

        ZMsg msg = new ZMsg();
        msg.addFirst(ZeromqMessage.getApmPrivateDeloyment());
        msg.addLast(JSON.toJSONString(zeromqMessage));
        return msg;
    }

    /**
     * Created on a thread's first send and reused for that thread's later sends. A new one first
     * closes the sockets of threads that have ended.
     */
    private ZMQ.Socket getSocket() {
        if (threadSocket.get() == null) {
            ZMQ.Socket socket = zmqContext.socket(ZMQ.PUSH);
            socket.setSndHWM(AgentConfig.getMessageHwm());
            socket.connect(centralAddress);
            logger.info("data send to:" + centralAddress);
            threadSocket.set(socket);
            // The map is shared by all sending threads, so the sweep and the insert both happen
            // under its lock.
            synchronized (sockets) {
                for (Iterator<Map.Entry<Thread, ZMQ.Socket>> it = sockets.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<Thread, ZMQ.Socket> entry = it.next();
                    // A thread that has ended can no longer use its socket, so whichever thread
                    // creates the next socket closes it here.
                    if (!entry.getKey().isAlive()) {
                        entry.getValue().close();
                        it.remove();
                    }
                }
                sockets.put(Thread.currentThread(), socket);
            }
        }
        return threadSocket.get();
    }

    public void close() {
        // The calling thread's socket is closed and removed here, the other threads' sockets
        // below, since closing the context waits until every socket is closed.
        if (threadSocket.get() != null) {
            threadSocket.get().close();
            threadSocket.remove();
        }
        synchronized (sockets) {
            for (ZMQ.Socket socket : sockets.values()) {
                socket.close();
            }
            sockets.clear();
        }
        if (zmqContext != null) {
            zmqContext.close();
        }
    }

}
