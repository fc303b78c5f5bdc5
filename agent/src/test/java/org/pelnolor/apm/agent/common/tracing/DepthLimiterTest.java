/*
 * Checks the two limits a DepthLimiter enforces on Transaction's message stack: a maximum nesting
 * depth, which increaseMaxDepth can raise, and a cap on the total count, which release lowers
 * again.
 */
package org.pelnolor.apm.agent.common.tracing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Transaction pushes a message at level n only when acquire(n) allows it, and pops it only when
 * hasPending(n) holds.
 */
public class DepthLimiterTest {

    @Test
    public void messageDeeperThanMaxDepthIsRefusedAndNeverPopped() {
        // Depth limit 2 and a total cap of 10 that this test never reaches.
        DepthLimiter limiter = new DepthLimiter(2, 10);
        assertTrue(limiter.acquire(1));
        assertTrue(limiter.acquire(2));
        // Level 3 is past depth 2: it is refused, and hasPending(3) is false, so no pop would
        // follow.
        assertFalse(limiter.acquire(3));
        assertFalse(limiter.hasPending(3));
        assertTrue(limiter.hasPending(2));
        // Raising the depth lets level 3 in.
        limiter.increaseMaxDepth();
        assertTrue(limiter.acquire(3));
        assertTrue(limiter.hasPending(3));
    }

    @Test
    public void totalCountIsCappedUntilASlotIsReleased() {
        // Depth 5 and total 2: two acquires fill the cap, so a third fails until release(2) frees
        // a slot.
        DepthLimiter limiter = new DepthLimiter(5, 2);
        assertTrue(limiter.acquire(1));
        assertTrue(limiter.acquire(2));
        assertFalse(limiter.acquire(2));
        limiter.release(2);
        assertTrue(limiter.acquire(3));
    }
}
