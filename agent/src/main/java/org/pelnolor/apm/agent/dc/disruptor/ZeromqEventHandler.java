/*
 * Consumer side of the Disruptor pipeline. Each event's message is wrapped in a ZeromqMessage,
 * framed according to the deployment mode and pushed over a ZeroMQ PUSH socket connected once in
 * the constructor. Send failures and exceptions are logged rather than thrown. The event's message
 * is cleared afterwards in every case.
 */
package org.pelnolor.apm.agent.dc.disruptor;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.dc.ClientType;
import org.pelnolor.apm.agent.dc.DefaultMessageCodec;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.EventHandler;
import org.pelnolor.apm.agent.deps.org.zeromq.ZFrame;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMQ;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMsg;
import org.pelnolor.apm.agent.hierarchy.Serializer;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.ZeromqMessage;

public class ZeromqEventHandler implements EventHandler {
    private static final AgentLogger logger=LoggerFactory.getLogger(ZeromqEventHandler.class);
    private static final String CENTRAL_ADDRESS_PROPERTY = "apm.data.process.central";
    private final String address;
    private ZMQ.Context context;
    private ZMQ.Socket socket;
    private org.pelnolor.apm.agent.dc.Serializer messageConverter = new DefaultMessageCodec();
    /**
     * Static, so ids are shared by all handler instances and increase across them; the first
     * message gets 1.
     */
    private static AtomicLong transNum=new AtomicLong(0);

    public ZeromqEventHandler() {
	super();
	// The system property apm.data.process.central, when set, overrides the address from
	// AgentConfig.
	address = (System.getProperty(CENTRAL_ADDRESS_PROPERTY) == null) ? AgentConfig
		.getApmPort() : System.getProperty(CENTRAL_ADDRESS_PROPERTY);
	this.context = ZMQ.context(1);
	this.socket = context.socket(ZMQ.PUSH);
	this.socket.setSndHWM(AgentConfig.getMessageHwm());
	// A send timeout of zero makes a send fail at once when the high-water mark is reached,
	// instead of blocking the consumer thread; such messages are logged as skipped.
	this.socket.setSendTimeOut(0);
	this.socket.connect(address);
        logger.info("data send to:" + address);
    }
    public void sendEvent(MessageEvent event, long sequence, boolean endOfBatch) {
	try {
	    long transId=transNum.incrementAndGet();
	    LogObjectMessage message = event.getMessage();
	    ZeromqMessage zeromqMessage = new ZeromqMessage(
		    message.getLogType(), Serializer.toJson(message
			    .getObjectMessage()));
	    zeromqMessage.setMasterIp(AgentConfig.getMasterIp());
	    zeromqMessage.setTransNum(transId);
	    final ZMsg buildMessage = buildMessage(zeromqMessage);
	    if (buildMessage.send(socket)) {
	        logger.info("SendTo:" + address + ",Send Message:"
	    		+ zeromqMessage);
	    } else {
	        logger.info("SkipSendTo:" + address + ",Skip Message:"
	    		+ zeromqMessage);
	    }
	} catch (Exception e) {
	    // Catching everything stops a bad message, such as an event whose message is null, from
	    // propagating out of onEvent into the batch event processor.
	    logger.error("Disruptor process message error",e);
	}finally{
	    // Clearing the slot drops the reference, so the ring buffer does not keep the message
	    // alive until the slot is reused.
	    event.setMessage(null);
	}
	
    }

    private ZMsg buildMessage(ZeromqMessage zeromqMessage) throws IOException {
	if (AgentConfig.isPrivateDeployment()) {
	    return buildPrivateDeploymentMessage(zeromqMessage);
	} else {
	    return buildStandardMessage(zeromqMessage);
	}
    }

    private ZMsg buildStandardMessage(ZeromqMessage zeromqMessage)
	    throws IOException {
	// addFirst prepends, so after these calls the frames run: an empty frame, the client type
	// code, the trace type, then the serialized payload added last.
	ZMsg zMsg = new ZMsg();
	zMsg.addFirst(ZeromqMessage.getApmTraceType());
	zMsg.addFirst(ClientType.C_CLIENT.getCode());
	zMsg.addFirst(new ZFrame(new byte[] {}));
	zMsg.addLast(messageConverter.serialize(zeromqMessage));
	return zMsg;
    }

    private ZMsg buildPrivateDeploymentMessage(ZeromqMessage zeromqMessage) {
	if (null == zeromqMessage) {
	    throw new NullPointerException(
		    "zeromqMessage is null in private deployment.");
	}
	zeromqMessage.setMasterIp(AgentConfig.getMasterIp());
	ZMsg zMsg = new ZMsg();
	zMsg.addFirst(ZeromqMessage.getApmPrivateDeloyment());
	// Private deployment sends two frames instead: the marker, then the whole ZeromqMessage as
	// fastjson JSON rather than the codec output.
	zMsg.addLast(JSON.toJSONString(zeromqMessage));
	return zMsg;
    }

    @Override
    public void onEvent(Object event, long sequence, boolean endOfBatch) {
	sendEvent((MessageEvent)event,sequence,endOfBatch);
    }
}
