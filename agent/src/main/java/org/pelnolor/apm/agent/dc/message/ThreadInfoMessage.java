/*
 * Copies one thread's state into plain fields so it can be serialized inside a report. The CPU
 * figures come from the ThreadCpuRecord, and everything else comes from the ThreadInfo that the
 * record holds. There are no setters, so an instance does not change once the constructor has run.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

/**
 * Serializable snapshot of one thread, built from a ThreadCpuRecord. Lock arrays are converted to
 * the message types.
 */
public class ThreadInfoMessage implements Serializable {
    
    /**
     * A fixed value keeps the serialization check stable across builds of this class.
     */
    private static final long serialVersionUID = 9114895845281497653L;

    private String threadName;
    private long threadId;
    private long blockedTime;
    private long blockedCount;
    private long waitedTime;
    private long waitedCount;
    private long cpuTime;
    /**
     * Copied unchanged from ThreadCpuRecord.getCpuPercent.
     */
    private int cpuPercentage;

    /**
     * ThreadInfo gives null here when the thread is not blocked or waiting on an object.
     */
    private String lockName;
    /**
     * ThreadInfo gives -1 when no thread owns the lock this thread is waiting on.
     */
    private long lockOwnerId;
    private String lockOwnerName;
    private boolean inNative;
    private boolean suspended;
    private Thread.State threadState;
    private StackTraceElement stackTrace[];
    private MonitorInfoMessage lockedMonitors[];
    private LockInfoMessage lockedSynchronizers[];
    
    /**
     * A null array throws. An empty array gives an empty result.
     */
    public MonitorInfoMessage[] convertMonitors(MonitorInfo monitors[]){
        int length = monitors.length;
        MonitorInfoMessage lockedMonitors[] = new MonitorInfoMessage[length];
        for (int i = 0; i < length; i++) {
            // Element i of the input becomes element i of the result, so the order of the monitors
            // is kept.
            lockedMonitors[i] = new MonitorInfoMessage(monitors[i]);
        }
        return lockedMonitors;
    }
    /**
     * Follows the same rules as convertMonitors: a null array throws, an empty array gives an
     * empty result, and the order is kept.
     */
    public LockInfoMessage[] convertSynchronizers(LockInfo synchronizers[]) {
        int length = synchronizers.length;
        LockInfoMessage lockedSynchronizers[] = new LockInfoMessage[length];
        for (int i = 0; i < length; i++) {
            lockedSynchronizers[i] = new LockInfoMessage(synchronizers[i]);
        }
        return lockedSynchronizers;
    }
    
    /**
     * A null record leaves every field at its default.
     */
    public ThreadInfoMessage(ThreadCpuRecord tcr) {
        // The early return leaves the name and the arrays null and the numbers at zero.
        if(null == tcr)return;
        ThreadInfo threadInfo = tcr.getThreadInfo();
        // The CPU values are set before the ThreadInfo check, so they are kept even when the
        // record holds no ThreadInfo.
        this.cpuPercentage = tcr.getCpuPercent();
        this.cpuTime = tcr.getCpuTime();
        // When the ThreadInfo is null, only the CPU fields are filled, and threadId stays 0.
        if (threadInfo != null) {
            this.threadName = threadInfo.getThreadName();
            this.threadId = threadInfo.getThreadId();
            // blockedTime and waitedTime are -1 when thread contention monitoring is off.
            this.blockedTime = threadInfo.getBlockedTime();
            this.blockedCount = threadInfo.getBlockedCount();
            this.waitedTime = threadInfo.getWaitedTime();
            this.waitedCount = threadInfo.getWaitedCount();
            this.lockName = threadInfo.getLockName();
            this.lockOwnerId = threadInfo.getLockOwnerId();
            this.lockOwnerName = threadInfo.getLockOwnerName();
            this.inNative = threadInfo.isInNative();
            this.suspended = threadInfo.isSuspended();
            this.threadState = threadInfo.getThreadState();
            // ThreadInfo from getThreadInfo(long[]) or getThreadInfo(long), as the calculator
            // fetches it, has an empty stack trace and empty lock arrays.
            this.stackTrace = threadInfo.getStackTrace();
            // ThreadInfo returns an empty array rather than null when locked monitors were not
            // requested, so the conversion does not meet a null array here.
            this.lockedMonitors = convertMonitors(threadInfo.getLockedMonitors());
            this.lockedSynchronizers = convertSynchronizers(threadInfo.getLockedSynchronizers());
        }
    }
    
    
    public String getThreadName() {
        return threadName;
    }
    public long getThreadId() {
        return threadId;
    }
    public long getBlockedTime() {
        return blockedTime;
    }
    public long getBlockedCount() {
        return blockedCount;
    }
    public long getWaitedTime() {
        return waitedTime;
    }
    public long getWaitedCount() {
        return waitedCount;
    }
    public String getLockName() {
        return lockName;
    }
    public long getLockOwnerId() {
        return lockOwnerId;
    }
    public String getLockOwnerName() {
        return lockOwnerName;
    }
    public boolean isInNative() {
        return inNative;
    }
    public boolean isSuspended() {
        return suspended;
    }
    public Thread.State getThreadState() {
        return threadState;
    }
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
    public MonitorInfoMessage[] getLockedMonitors() {
        return lockedMonitors;
    }
    public LockInfoMessage[] getLockedSynchronizers() {
        return lockedSynchronizers;
    }
    public long getCpuTime() {
        return cpuTime;
    }
    public int getCpuPercentage() {
        return cpuPercentage;
    }
    
    
}
