/*
 * Preallocated ring buffer slot holding one message: the producer sets it before publishing, and
 * ZeromqEventHandler sends it and then sets it back to null.
 */
package org.pelnolor.apm.agent.dc.disruptor;

import org.pelnolor.apm.agent.deps.com.lmax.disruptor.EventFactory;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

public final class MessageEvent{
    private LogObjectMessage message;

    public LogObjectMessage getMessage() {
        return message;
    }

    public void setMessage(LogObjectMessage message) {
        this.message = message;
    }

    public final static EventFactory FACTORY=new MessageEventFactory();
}
