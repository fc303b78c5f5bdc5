/*
 * Abstract view of one histogram snapshot: its time, overall instance and byte totals, and
 * separate entry sets with their own totals for the heap and the permanent generation.
 */
package org.pelnolor.apm.agent.dc.heap;

import java.util.Date;
import java.util.Set;

/**
 * A summary object for a histogram.
*/
public abstract class HeapSummary { 
    public abstract Date getTime();
    public abstract long getTotalInstances();
    public abstract long getTotalBytes();
    public abstract Set getHeapHistogram();
	public abstract long getTotalHeapInstances();
	public abstract long getTotalHeapBytes();
	public abstract Set getPermGenHistogram();
	public abstract long getTotalPerGenInstances();
	public abstract long getTotalPermGenHeapBytes();
}
