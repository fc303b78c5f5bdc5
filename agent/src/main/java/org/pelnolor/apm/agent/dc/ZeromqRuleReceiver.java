/*
 * Fetches pointcut rules and monitoring switches from the master's control address over two ZeroMQ
 * DEALER sockets, one for each kind of request. Each fetch sends a framed request with the app
 * name, request type and master IP. It then waits up to five seconds for one reply and
 * deserializes that reply's last frame. Rule replies update the master IP, the exception package
 * prefixes and the depth threshold, and they yield the AOP XML. Switch replies are merged into the
 * monitor flags and stored. close() releases both sockets and contexts.
 */
package org.pelnolor.apm.agent.dc;

import java.io.IOException;
import java.util.Random;

import org.pelnolor.apm.agent.app.AgentContext;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.MonitorFlags;
import org.pelnolor.apm.agent.config.ConfigSource;
import org.pelnolor.apm.agent.deps.org.zeromq.ZFrame;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMQ;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMsg;

public class ZeromqRuleReceiver implements SenderConfig {

    private static final AgentLogger logger = LoggerFactory.getLogger(ZeromqRuleReceiver.class);

    private static final String controlAddressProperty = "apm.data.control.central";
    private static final int RECEIVE_TIMEOUT_MS = 5000;
    private static final int MAX_ATTEMPTS = 3;
    private static final String SWITCH_NAME = "apm.aop.switch";

    /**
     * Read once when the class is initialized, so the agent context must know the app name by
     * then.
     */
    private static final String appName = AgentContext.getInstance().getAppName();

    private static Random random = new Random(System.nanoTime());

    private String masterIp;
    private String controlAddress;
    private ZMQ.Context ruleContext;
    private ZMQ.Socket ruleSocket;
    private ZMQ.Context switchContext;
    private ZMQ.Socket switchSocket;
    private Serializer messageCodec = new DefaultMessageCodec();

    public ZeromqRuleReceiver() {
        masterIp = AgentConfig.getMasterIp();

        if (AgentConfig.isPrivateDeployment()) {
            controlAddress = AgentConfig.getControlAddress();
        } else {
            // The property wins, then a set control address; only then the data address.
            controlAddress = System.getProperty(controlAddressProperty) != null ? System.getProperty(controlAddressProperty)
                    : AgentConfig.getControlAddress() != null ? AgentConfig.getControlAddress() : AgentConfig.getApmPort();
        }

        ruleContext = ZMQ.context(1);
        ruleSocket = ruleContext.socket(ZMQ.DEALER);
        // Each socket gets its own random identity; each %04X gives at least four hex digits, so
        // 255 becomes 00FF, and a negative int fills eight.
        ruleSocket.setIdentity(String.format("%04X-%04X", random.nextInt(), random.nextInt()).getBytes());
        ruleSocket.connect(controlAddress);
        // With this timeout recvMsg returns null after five seconds without a reply instead of
        // blocking.
        ruleSocket.setReceiveTimeOut(RECEIVE_TIMEOUT_MS);

        switchContext = ZMQ.context(1);
        switchSocket = switchContext.socket(ZMQ.DEALER);
        switchSocket.setIdentity(String.format("%04X-%04X", random.nextInt(), random.nextInt()).getBytes());
        switchSocket.connect(controlAddress);
        switchSocket.setReceiveTimeOut(RECEIVE_TIMEOUT_MS);

        logger.info("Fetch rule and switches address : " + controlAddress);
    }


    /*
     * 向Master抓取Rule，最多尝试三次。
     */
    @Override
    public String fetchCustomerPointcut() {
        // Up to three tries, so a silent master can hold the caller for about fifteen seconds;
        // once the thread is interrupted the remaining tries do nothing and null is returned.
        for (int attempt = MAX_ATTEMPTS; attempt > 0; attempt--) {
            logger.info("receive apmAopXml from dc-master :" + controlAddress);
            if (!Thread.currentThread().isInterrupted()) {
                String pointcut = requestCustomerPointcut();
                if (pointcut != null) {
                    return pointcut;
                }
            }
        }
        return null;
    }

    @Override
    public String requestCustomerPointcut() {
        try {
            // Both kinds of request send SWITCH_NAME as the type frame; the request type inside
            // the body is what tells CONFIG apart from SWITCH.
            sendRequest(SWITCH_NAME, ZeromqRequestType.CONFIG, ruleSocket, masterIp);
            // Null here covers a timeout, an unusable reply or a failed send.
            return receiveRuleMessage();
        } catch (Exception e) {
            logger.error("get custom xml failed.", e);
            return null;
        }
    }

    @Override
    public void fetchSwitches() {
        try {
            sendRequest(SWITCH_NAME, ZeromqRequestType.SWITCH, switchSocket, masterIp);
            receiveSwitch();
        } catch (Exception e) {
            logger.error("get switch failed.", e);
        }
    }


    private void receiveSwitch() {
        ZMsg reply = ZMsg.recvMsg(switchSocket);
        if (reply == null) {
            logger.warn("receiver nothing from dc-master for switchs from " + controlAddress);
            return;
        }

        try {
            Object message = messageCodec.deserialize(reply.getLast().getData());
            reply.destroy();
            // An empty reply or one that is not text leaves the flags as they are.
            if (message == null || !(message instanceof String) || ((String)message).trim().isEmpty()) {
                return;
            }

            try {
                // The text is parsed as received, without trimming, so surrounding spaces end in
                // the NumberFormatException branch.
                int switches = Integer.valueOf((String)message);
                if (AgentConfig.isDebugLogEnabled()) {
                    logger.debug("Set switches:" + switches);
                }
                // Bits are only added: flags 5 with switches 2 give 7, so a reply can never clear
                // a flag.
                MonitorFlags.setFlags(MonitorFlags.getFlags() | switches);
                // Storing can fail with an IOException, caught below, and the in-memory flags are
                // already set by then.
                ConfigSource.storeSwitches(switches);
            } catch (NumberFormatException nfe) {
                logger.error("Parse baseline failed. switches (" + message.toString() + ") is not int.");
            } catch (IOException ioe) {
                logger.error("Backup Customer pointcut-advice failed.", ioe);
            }
        } catch (Exception e) {
            logger.error("receiveSwitch failed.", e);
        }
    }

    private void sendRequest(String ruleType, ZeromqRequestType requestType, ZMQ.Socket socket, String masterIp) {
        // The frames come out as an empty delimiter, the client code, the rule type and the
        // serialized request; a failure is only logged, so the caller then waits out the receive
        // timeout.
        ZMsg msg = new ZMsg();
        msg.addFirst(ruleType);
        msg.addFirst(ClientType.C_CLIENT.getCode());
        msg.addFirst(new ZFrame(new byte[0]));
        try {
            msg.addLast(messageCodec.serialize(new ZeromqRequestRuleMessage(appName, requestType, masterIp)));
            msg.send(socket);
        } catch (Exception e) {
            logger.error("requestRuleMessage failed.", e);
        }
    }

    private String receiveRuleMessage() {
        ZMsg reply = ZMsg.recvMsg(ruleSocket);
        if (reply == null) {
            logger.warn("Receiver nothing from dc-master for ruleMessage from " + controlAddress);
            return null;
        }

        try {
            Object message = messageCodec.deserialize(reply.getLast().getData());
            reply.destroy();
            if (message == null || !(message instanceof ZeromqRuleMessage)) {
                return null;
            }

            ZeromqRuleMessage ruleMessage = (ZeromqRuleMessage)message;
            // The master IP in the reply is taken only when none is known yet.
            if (AgentConfig.isMasterIpUnknown()) {
                AgentConfig.setMasterIp(ruleMessage.getMasterIp());
            }

            // The package prefixes are replaced on every reply, while the depth threshold changes
            // only for a positive value.
            MonitorFlags.setPackagePrefixes(ruleMessage.getExceptionPackages());
            if (ruleMessage.getExceptionDepth() > 0) {
                MonitorFlags.setThreshold(ruleMessage.getExceptionDepth());
            }
            return ruleMessage.getAopXml();
        } catch (Exception e) {
            logger.error("Receive rule message failed.", e);
        }

        return null;
    }

    public void close() {
        // Each socket is closed before its context, so closing the context does not wait on an
        // open socket.
        ruleSocket.close();
        ruleContext.close();
        switchSocket.close();
        switchContext.close();
    }

}
