/*
 * Adds the stack depth and frame where the monitor was locked to the lock data copied by
 * LockInfoMessage. MonitorInfo is a LockInfo, so the super constructor takes it directly.
 */
package org.pelnolor.apm.agent.dc.message;

import java.lang.management.MonitorInfo;

public class MonitorInfoMessage extends LockInfoMessage {
    private static final long serialVersionUID = 3538033092274262558L;

    private int lockedStackDepth;
    private StackTraceElement lockedStackFrame;
    
    public MonitorInfoMessage(MonitorInfo monitorInfo) {
        super(monitorInfo);
        // A null monitor leaves depth 0 and frame null.
        if (monitorInfo != null) {
            this.lockedStackDepth = monitorInfo.getLockedStackDepth();
            this.lockedStackFrame = monitorInfo.getLockedStackFrame();
        }
    }

    public int getLockedStackDepth() {
        return lockedStackDepth;
    }

    public StackTraceElement getLockedStackFrame() {
        return lockedStackFrame;
    }
}
