/*
 * Serializable snapshot of JVM thread state built from a ThreadMXBean: per-thread messages
 * carrying CPU data from ThreadCpuUsageCalculator, thread state counts, a CPU percent, thread
 * counters and deadlocked thread ids. The constructor does all the collecting; the setters only
 * overwrite fields afterwards.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;

public class ThreadDump implements Serializable {
    /**
     * Fixed so that serialized snapshots stay readable across builds while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = -3158408538865742608L;

    private ThreadInfoMessage[] threadInfos;
    private int threadCount;
    private int daemonThreadCount;
    private int peakThreadCount;
    private long totalStartedThreadCount;
    private long[] deadLockedThreads;

    /**
     * Taken from the calculator after sampling; stays null when sampling fails.
     */
    private Map threadStateCounts;
    private int cpuUsagePercent;
    
    /**
     * A null bean leaves every field at its default: null arrays and map, zero counts.
     */
    public ThreadDump(ThreadMXBean bean){
    	if(bean != null){
    		List list = null;
        	ThreadCpuUsageCalculator calculator = ThreadCpuUsageCalculator.getInstance();
            try {
                // Samples all live thread ids in one call through the shared calculator instance,
                // which returns ThreadCpuRecord elements.
                list = calculator.sample(bean.getThreadInfo(bean.getAllThreadIds()), bean);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If sampling threw, threadInfos and threadStateCounts stay null, but the counters
            // below are still filled.
            if(list != null){
            	int size = list.size();
                threadInfos = new ThreadInfoMessage[size];
            	// Read from the calculator only after sample returned a list, so a failed sample
            	// leaves these unset too.
            	threadStateCounts = calculator.getThreadStateCounts();
            	cpuUsagePercent = calculator.getCpuUsagePercent();
            	for(int i=0; i<size; i++){
        			threadInfos[i]= new ThreadInfoMessage((ThreadCpuRecord)list.get(i));
        		}
            }
    		threadCount = bean.getThreadCount();
    		daemonThreadCount = bean.getDaemonThreadCount();
    		peakThreadCount = bean.getPeakThreadCount();
    		totalStartedThreadCount = bean.getTotalStartedThreadCount();
    		// ThreadMXBean.findDeadlockedThreads returns null when no threads are deadlocked, so a
    		// null array here means none were found.
    		deadLockedThreads = bean.findDeadlockedThreads();
    	}
    }
    
    //// Accessors and mutators ////
    //threadcount
	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	//[threadInfoMessage]
	public ThreadInfoMessage[] getThreadInfos() {
		return threadInfos;
	}

	public void setThreadInfos(ThreadInfoMessage[] threadInfos) {
		this.threadInfos = threadInfos;
	}

	//deamonThreadCount
	public int getDeamonThreadCount() {
		return daemonThreadCount;
	}

	public void setDaemonThreadCount(int daemonThreadCount) {
		this.daemonThreadCount = daemonThreadCount;
	}
	
	//peakThreadCount
	public int getPeakThreadCount() {
		return peakThreadCount;
	}

	public void setPeakThreadCount(int peakThreadCount) {
		this.peakThreadCount = peakThreadCount;
	}

	//totalStartedThreadCount
	public long getTotalStartedThreadCount() {
		return totalStartedThreadCount;
	}

	/**
	 * Takes an int that is widened into the long field, so values above Integer.MAX_VALUE cannot
	 * be set through it.
	 */
	public void setTotalStartedThreadCount(int totalStartedThreadCount) {
		this.totalStartedThreadCount = totalStartedThreadCount;
	}

	//deadlockedThreadIds
	public long[] getDeadLockedThreads() {
		return deadLockedThreads;
	}

	public void setDeadLockedThreads(long[] deadLockedThreads) {
		this.deadLockedThreads = deadLockedThreads;
	}
	
	//// to String ////
	@Override
	public String toString(){
		return " ZeromqThreadMessage : "  + threadInfos;
	}
}
