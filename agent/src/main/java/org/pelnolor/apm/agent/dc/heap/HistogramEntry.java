/*
 * Base type for one histogram row (name, instance count, bytes) whose identity is the name alone
 * and whose natural order is by instance count, then bytes.
 */
package org.pelnolor.apm.agent.dc.heap;

/**
 * An entry in a histogram
*/
public abstract class HistogramEntry implements Comparable { 
    public abstract String getName();
    public abstract long getInstancesCount();
    public abstract long getBytes();

    @Override
    public int hashCode() {
        // Hash and equals use only the name, so a hash-based Set holds at most one entry per name
        // whatever its counts.
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof HistogramEntry) {
        	HistogramEntry e = (HistogramEntry) o;
            return getName().equals(e.getName());
        }
        return false;
    }
    
    public int compareByInstancesThenBytes(HistogramEntry e) {
        // Ascending order: 10 instances/400 bytes sorts before 10 instances/800 bytes, and an
        // entry with 9 instances sorts before both.
        int c = Long.valueOf(getInstancesCount()).compareTo(e.getInstancesCount());
        if (c == 0)
            return Long.valueOf(getBytes()).compareTo(e.getBytes());
        return c;
    }
    
    @Override
    public int compareTo(Object o) {
    	// Throws ClassCastException if o is not a HistogramEntry.
    	HistogramEntry e = (HistogramEntry) o;
        return compareByInstancesThenBytes(e);
    }
}
