/*
 * Keeps one ThreadCpuRecord per thread, keyed by thread id, and on each sample adds up the CPU
 * time all known threads used since the previous sample. The caller supplies the ThreadInfo array
 * and the ThreadMXBean. The constructor runs a first sample when the class loads, which sets each
 * thread's baseline, so later samples return deltas. Process usage, per-thread percentages and
 * thread state counts all reflect the latest sample and are read through unsynchronized getters.
 */
package org.pelnolor.apm.agent.dc.message;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Singleton that samples CPU time for all threads. Process and per-thread percentages are derived
 * from two successive sample() calls. sample() is synchronized, since two reports may be built at
 * once.
 */
public class ThreadCpuUsageCalculator {
    
    private static final AgentLogger logger = LoggerFactory.getLogger(ThreadCpuUsageCalculator.class);
    
    private Map threadRecords;
    private int sampleCount = 0;
    private long cpuTimeDelta = 0l;
    /**
     * Starting at -1 rather than 0 lets the first sample pass the check below. Its interval is
     * then meaningless, but cpuTimeDelta is 0, so usage comes out as 0.
     */
    private long lastSampleTime = -1;
    private int cpuUsagePercent = 0;
    
    private int  blockedCount;
    private int  runnableCount;
    private int  waitingCount;
    private int  timedWaitingCount;
    
    private static ThreadCpuUsageCalculator INSTANCE = new ThreadCpuUsageCalculator();
    
    private ThreadCpuUsageCalculator() {
        try {
            threadRecords = new HashMap();
            ThreadMXBean thmb = ManagementFactory.getThreadMXBean();
            ThreadInfo infos[] = thmb.getThreadInfo(thmb.getAllThreadIds());           
            sample(infos, thmb);
        } catch (Exception e) {
            logger.error("ThreadCpuUsageCalculator failed.", e);
        }
    }     
    
    public static ThreadCpuUsageCalculator getInstance() {
        return INSTANCE;
    }
    
    public synchronized List sample(ThreadInfo infos[], ThreadMXBean thmb){
        /**计算CPU的耗用时间*/
        sampleCount ++;
        cpuTimeDelta = 0;
        long loopStart = System.nanoTime();
        for(int i = 0, len = infos.length; i < len; i ++)
        {
            // A thread that ended after its id was listed has a null entry and is skipped.
            if(infos[i] == null)
                continue;
            long cpuTime = thmb.getThreadCpuTime(infos[i].getThreadId());
            // getThreadCpuTime returns -1 when CPU time measurement is disabled or the thread is
            // no longer alive, so such threads are not recorded.
            if(cpuTime >= 0)
            {
                recordThread(infos[i], cpuTime);
            }
        }

        long loopEnd = System.nanoTime();
        long previousSampleTime = lastSampleTime;
        // The sample time is the midpoint of the loop: a loop from 1000 ns to 1400 ns gives 1200.
        lastSampleTime = loopStart + (loopEnd - loopStart) / 2;
        if(previousSampleTime != 0) {
            long sampleDelta = lastSampleTime - previousSampleTime;
            // CPU time summed over all threads can exceed wall time on several cores: 150 ms of
            // CPU in 100 ms gives 150.
            if(sampleDelta > 0)
                cpuUsagePercent = (int)(((double)cpuTimeDelta * 100d) / (double)sampleDelta);
            else
                cpuUsagePercent = 0;
        }

        resetStateCounts();
        List list = new ArrayList(threadRecords.values());
        List threadsToRemove = null;
        for(Iterator it = list.iterator(); it.hasNext();) {
            ThreadCpuRecord threadCpuRecord = (ThreadCpuRecord)it.next();
            // False means the thread got no update this round, either because it is new or because
            // it was skipped above. Its existence is checked again, and a record whose thread is
            // gone is dropped from the map and from the returned list.
            if(!threadCpuRecord.updateSampleIndex(sampleCount)) {
                ThreadInfo threadInfo = thmb.getThreadInfo(threadCpuRecord.getThreadId());
                if(null == threadInfo) {
                    // The keys were autoboxed from long ids, so the removal must use a Long as
                    // well.
                    threadRecords.remove(Long.valueOf(threadCpuRecord.getThreadId()));
                    /** 删除该线程*/
                    it.remove();
                }
            }
            threadCpuRecord.calculatePercents(cpuTimeDelta, lastSampleTime - previousSampleTime);
            countThreadState(threadCpuRecord.getThreadInfo().getThreadState());
        }
        return list;
    }
    private ThreadInfo recordThread(ThreadInfo ti, long cpuTime) {
        // A thread seen for the first time only stores its current CPU time as a baseline and adds
        // nothing to cpuTimeDelta.
        ThreadCpuRecord record = (ThreadCpuRecord)threadRecords.get(ti.getThreadId());
        if(record != null) {
            cpuTimeDelta += record.update(ti, cpuTime);
        }
        else {
            record = new ThreadCpuRecord(this, ti.getThreadId(), ti, cpuTime);
            threadRecords.put(ti.getThreadId(), record);
        }
        return ti;
    }
    private void resetStateCounts() {
        blockedCount = 0;
        runnableCount = 0;
        waitingCount = 0;
        timedWaitingCount = 0;
    }

    private void countThreadState(Thread.State threadStateId) {
        switch(threadStateId) {
            case BLOCKED:
                blockedCount++;
                break;

            case RUNNABLE:
                runnableCount++;
                break;

            case WAITING:
                waitingCount++;
                break;

            case TIMED_WAITING:
                timedWaitingCount++;
                break;

            case NEW:
            case TERMINATED:
            default:
                break;
        }
    }
    /**
     * Returns a fresh map holding the counts from the last sample; NEW and TERMINATED threads are
     * not counted.
     */
    public Map getThreadStateCounts() {
        Map threadStateMap = new HashMap();
        threadStateMap.put("BLOCKED", blockedCount);
        threadStateMap.put("RUNNABLE", runnableCount);
        threadStateMap.put("WAITING", waitingCount);
        threadStateMap.put("TIMED_WAITING", timedWaitingCount);
        return threadStateMap;
    }

    public int getCpuUsagePercent() {
        return cpuUsagePercent;
    }
    
    public long cpuTimeOf(long threadId) {
        return 0;
    }
    public int percentOf(long threadId){
        return 0;
    }
}
