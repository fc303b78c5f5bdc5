/*
 * Per-thread state kept by ThreadCpuUsageCalculator between samples: the last absolute CPU time,
 * the CPU time used since then, and the percentages computed from it. The calculator calls update
 * for each thread it measured, then calls updateSampleIndex and calculatePercents for every
 * record.
 */
package org.pelnolor.apm.agent.dc.message;

import java.lang.management.ThreadInfo;

class ThreadCpuRecord
{
    final ThreadCpuUsageCalculator calculator;
    ThreadCpuRecord(ThreadCpuUsageCalculator cpuCalculator, long threadId, ThreadInfo threadInfo, long cpuTime)
    {
        this.calculator = cpuCalculator;
        this.threadId = threadId;
        this.threadInfo = threadInfo;
        lastCpuTime = cpuTime;
    }

    public long update(ThreadInfo threadInfo, long cpuTime)
    {
        this.threadInfo = threadInfo;
        // Delta since the previous sample, clamped at zero: last 300 ns and now 500 ns gives 200.
        // A new record starts with a delta of 0.
        this.cpuTime = cpuTime - lastCpuTime;
        if(this.cpuTime < 0L)
            this.cpuTime = 0L;
        lastCpuTime = cpuTime;
        sampleIndex++;
        return this.cpuTime;
    }

    public boolean updateSampleIndex(int sampleIndex)
    {
        // A mismatch means update was not called in this sample, so the index is brought back in
        // step and false is returned. Otherwise update's increment keeps the two equal.
        if(this.sampleIndex != sampleIndex)
        {
            cpuPercent = 0;
            this.sampleIndex = sampleIndex;
            return false;
        } else
        {
            return true;
        }
    }

    public long getThreadId()
    {
        return threadId;
    }

    public ThreadInfo getThreadInfo()
    {
        return threadInfo;
    }

    public void calculatePercents(long totalCpuTime, long sampleTime)
    {
        // With cpuTime 20 ms, total 80 ms and a sample time of 100 ms, this gives 25 and 20.
        if(totalCpuTime != 0L)
            this.totalCpuPercent = (int)((100D * (double)cpuTime) / (double)totalCpuTime);
        else
            this.totalCpuPercent = 0;
        if(sampleTime > 0L)
            cpuPercent = (int)((100D * (double)cpuTime) / (double)sampleTime);
        else
            cpuPercent = 0;
    }

    public void calculatePercent(long sampleTime)
    {
        cpuPercent = (int)(cpuTime / sampleTime);
    }

    public int getCpuPercent()
    {
        return cpuPercent;
    }

    public long getCpuTime()
    {
        return cpuTime;
    }

    public int getTotalCpuPercent()
    {
        return totalCpuPercent;
    }

    private long threadId;
    private ThreadInfo threadInfo;
    private long lastCpuTime;
    private long cpuTime;
    private int sampleIndex;
    private int cpuPercent;
    private int totalCpuPercent;
}
