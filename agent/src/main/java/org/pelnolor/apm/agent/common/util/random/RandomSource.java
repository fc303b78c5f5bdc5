package org.pelnolor.apm.agent.common.util.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomSource {

    /**
     * The calling thread's generator, so concurrent draws do not contend.
     */
    public static Random get() {
        return ThreadLocalRandom.current();
    }

    private RandomSource() {
    }
}
