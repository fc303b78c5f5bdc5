package org.pelnolor.apm.agent.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.ZeromqMessage;

/**
 * Every payload that crosses the wire comes back from the codec as it went in.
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
        assertEquals("transNum:7,{\"a\":1}", dataBack.toString());
        assertEquals("127.0.0.1", dataBack.getMasterIp());

        ZeromqRequestRuleMessage request = (ZeromqRequestRuleMessage) codec.deserialize(
                codec.serialize(new ZeromqRequestRuleMessage("app", ZeromqRequestType.SWITCH, "127.0.0.1")));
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

        assertEquals("512", codec.deserialize(codec.serialize("512")));
    }
}
