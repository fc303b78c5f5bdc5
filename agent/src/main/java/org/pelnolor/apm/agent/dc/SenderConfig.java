package org.pelnolor.apm.agent.dc;

public interface SenderConfig {
    /**
     * Implemented by ZeromqRuleReceiver, created in SenderFactory.init.
     */
    String getAddress();
    void reload();
    String getName();

}
