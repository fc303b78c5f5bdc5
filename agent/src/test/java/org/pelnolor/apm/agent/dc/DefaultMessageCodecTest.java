/*
 * Checks three things: that each message kind survives a serialize and deserialize round trip
 * through DefaultMessageCodec; that MessageBuffer keeps every message when several threads add at
 * once; and that ZeromqSyncSender closes a socket another thread opened. The last test talks to a
 * real local PULL socket and runs under a timeout, so a hang becomes a failure.
 */
package org.pelnolor.apm.agent.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.org.zeromq.ZMQ;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.ZeromqMessage;

/**
 * Every payload that crosses the wire comes back from the codec as it went in; the senders before it lose no message
 * and close.
 */
public class DefaultMessageCodecTest {
    private final Serializer codec = new DefaultMessageCodec();

    @Test
    public void eachMessageKindRoundTrips() throws Exception {
        ZeromqMessage data = new ZeromqMessage("JavaTraceData", "{\"a\":1}");
        data.setTransNum(7);
        data.setMasterIp("127.0.0.1");
        ZeromqMessage dataBack = (ZeromqMessage) codec.deserialize(codec.serialize(data));
        assertEquals("JavaTraceData", dataBack.getLogType());
        // toString puts the transaction number in front of the payload: 7 and {"a":1} give
        // transNum:7,{"a":1}.
        assertEquals("transNum:7,{\"a\":1}", dataBack.toString());
        assertEquals("127.0.0.1", dataBack.getMasterIp());

        ZeromqRequestRuleMessage request = (ZeromqRequestRuleMessage) codec.deserialize(
                codec.serialize(new ZeromqRequestRuleMessage("app", ZeromqRequestType.SWITCH, "127.0.0.1")));
        // The first constructor argument is returned by getServiceIp.
        assertEquals("app", request.getServiceIp());
        assertEquals(ZeromqRequestType.SWITCH, request.getType());
        assertEquals("127.0.0.1", request.getMasterIp());

        ZeromqRuleMessage rule = new ZeromqRuleMessage();
        rule.setAopXml("<aop/>");
        rule.setExceptionPackages(new String[] { "com.example." });
        rule.setExceptionDepth(3);
        ZeromqRuleMessage ruleBack = (ZeromqRuleMessage) codec.deserialize(codec.serialize(rule));
        assertEquals("<aop/>", ruleBack.getAopXml());
        assertArrayEquals(new String[] { "com.example." }, ruleBack.getExceptionPackages());
        assertEquals(3, ruleBack.getExceptionDepth());

        // A plain String round-trips as well.
        assertEquals("512", codec.deserialize(codec.serialize("512")));
    }

    /**
     * Threads whose ids share a buffer take its lock in turn; an unlock must release no other thread's lock.
     */
    @Test
    public void bufferKeepsEveryMessageOfThreadsAddingAtOnce() throws Exception {
        // 8 writers each add the same message 100000 times, 800000 in all, while the test thread
        // drains at the same time.
        final MessageBuffer buffer = new MessageBuffer();
        final LogObjectMessage message = new LogObjectMessage("JavaTraceData", new HashMap());
        Thread[] writers = new Thread[8];
        for (int i = 0; i < writers.length; i++) {
            writers[i] = new Thread() {
                public void run() {
                    for (int j = 0; j < 100000; j++) {
                        buffer.add(message);
                    }
                }
            };
            writers[i].start();
        }
        LogObjectMessage[] drained = new LogObjectMessage[ZeromqSender.queueSize];
        int count = 0;
        for (boolean writing = true; writing; ) {
            // isAlive is checked before the drain, so the pass that first sees every writer dead
            // still drains once more, after their last add.
            writing = false;
            for (Thread writer : writers) {
                writing |= writer.isAlive();
            }
            // drainTo fills the array from index 0 and returns how many it filled; null slots are
            // not counted.
            for (int i = 0, n = buffer.drainTo(drained); i < n; i++) {
                count += drained[i] == null ? 0 : 1;
            }
        }
        assertEquals(800000, count);
    }

    /**
     * The socket a thread opened for its send is closed too, else closing the context waits for it.
     */
    @Test(timeout = 30000)
    public void syncSenderClosesWithAnotherThreadsSocket() throws Exception {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket collector = context.socket(ZMQ.PULL);
        // The address is set only while the sender is built, so it connects to this port; clearing
        // it keeps the property from reaching other tests.
        System.setProperty("apm.data.process.central", "tcp://127.0.0.1:" + collector.bindToRandomPort("tcp://127.0.0.1"));
        final ZeromqSyncSender sender = new ZeromqSyncSender();
        System.clearProperty("apm.data.process.central");
        Thread other = new Thread() {
            public void run() {
                try {
                    // Sending from another thread means the socket used belongs to that thread,
                    // not to the one that later calls close.
                    sender.send(new LogObjectMessage("JavaTraceData", new HashMap()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        other.start();
        other.join();
        // Blocks until the message arrives, so close runs only after the send has completed.
        collector.recv();
        // sender.close must also close the other thread's socket; if it does not, shutdown blocks
        // and the 30-second timeout fails the test.
        sender.close();
        collector.close();
        context.term();
    }
}
