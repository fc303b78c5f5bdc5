/*
 * Uses System.nanoTime readings as ids; nextIdExcluding keeps reading the clock until the value
 * differs from both excluded ids.
 */
package org.pelnolor.apm.agent.common.trace.impl;

public final class TimeIdGenerator {

    public static final long NONE = -1L;

    public static long nextId() {
        return System.nanoTime();
    }

    public static long nextIdExcluding(long excluding1, long excluding2) {
        long value = System.nanoTime();
        while (value == excluding1 || value == excluding2) {
            value = System.nanoTime();
        }
        return value;
    }

}
