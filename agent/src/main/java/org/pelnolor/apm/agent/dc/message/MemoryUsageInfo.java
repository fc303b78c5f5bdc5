/*
 * Serializable copy of the four byte counts of a MemoryUsage; a null usage leaves all four at 0.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.MemoryUsage;

public class MemoryUsageInfo implements Serializable{

    private static final long serialVersionUID = 6787984988736845185L;

    private long init;
    private long used;
    private long committed;
    private long max;
    
    public long getInit() {
        return init;
    }

    public long getUsed() {
        return used;
    }

    public long getCommitted() {
        return committed;
    }

    public long getMax() {
        return max;
    }

    public MemoryUsageInfo(MemoryUsage memoryUsage) {
        if (memoryUsage != null) {
            this.init = memoryUsage.getInit();
            this.used = memoryUsage.getUsed();
            this.committed = memoryUsage.getCommitted();
            this.max = memoryUsage.getMax();
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Each value is also shown in KB by shifting right 10 bits, which divides by 1024 and
        // rounds down: 5000000 gives 4882K. An undefined max of -1 stays -1, because the shift
        // keeps the sign.
        sb.append("init = " + init + "(" + (init >> 10) + "K) ");
        sb.append("used = " + used + "(" + (used >> 10) + "K) ");
        sb.append("committed = " + committed + "(" + (committed >> 10) + "K) ");
        sb.append("max = " + max + "(" + (max >> 10) + "K)");
        return sb.toString();
    }

}
