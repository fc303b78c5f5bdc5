package org.pelnolor.apm.agent.common.trace.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.pelnolor.apm.agent.common.trace.TraceInfo;

/**
 * A consumer rebuilds the caller's info from (tx, pSpanID, SpanID); getParent() gives the next hop
 * sent downstream: same tx, this id as its parent, and a fresh id on every call.
 */
public class TraceInfoImplTest {

    @Test
    public void parentIsTheNextHopWithAFreshIdEachCall() {
        TraceInfo info = TraceInfoImpl.create("tx-1", 5L, 7L);
        assertEquals("tx-1", info.getName());
        assertEquals(7L, info.getId());
        assertEquals(5L, info.getSequence());
        assertFalse(info.isRoot());

        TraceInfo first = info.getParent();
        TraceInfo second = info.getParent();
        assertEquals("tx-1", first.getName());
        assertEquals(7L, first.getSequence());
        assertEquals(7L, second.getSequence());
        assertNotEquals(7L, first.getId());
        assertNotEquals(5L, first.getId());
        assertNotEquals(first.getId(), second.getId());
    }
}
