/*
 * Draws random long ids from RandomSource, redrawing any value equal to NONE and, in
 * nextIdExcluding, any value equal to either excluded id.
 */
package org.pelnolor.apm.agent.common.trace.impl;

import java.util.Random;

import org.pelnolor.apm.agent.common.util.random.RandomSource;

/**
 * RandomIdGenerator
 * @Description: 产生随机id
 */
public class RandomIdGenerator {

    public static final long NONE = -1L;

    public static long nextId() {
        return nextNonNegativeId(getRandom());
    }

    private static Random getRandom() {
        return RandomSource.get();
    }

    private static long nextNonNegativeId(Random random) {
        long value = random.nextLong();
        // Redraws until the value differs from -1, so NONE never comes back as an id.
        while (value == NONE) {
            value = random.nextLong();
        }
        return value;
    }

    public static long nextIdExcluding(long excluding1, long excluding2) {
        Random random = getRandom();
        long value = nextNonNegativeId(random);
        // Each retry goes through nextNonNegativeId again, so the result also differs from NONE.
        while (value == excluding1 || value == excluding2) {
            value = nextNonNegativeId(random);
        }
        return value;
    }

}
