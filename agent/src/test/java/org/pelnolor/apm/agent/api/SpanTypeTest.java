/*
 * Checks how SpanType.fromAdvice reads the marker interfaces of an advice and how isEnabled then
 * follows the global MonitorFlags bits. Each test overwrites the global flags, so the value saved
 * when the test instance is built is restored after every test.
 */
package org.pelnolor.apm.agent.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.pelnolor.apm.agent.config.MonitorFlags;

/**
 * An advice is skipped while the MonitorFlags bit of its span type is off.
 */
public class SpanTypeTest {

    /**
     * Read before any test changes the flags, which is what restore puts back.
     */
    private final int saved = MonitorFlags.getFlags();

    /**
     * Carries both the database and the endpoint marker, so the tests show which one decides.
     */
    static class DbEndpointAdvice implements ExitAdvice, DatabaseType, EndpointType {
        public SpanFlags getFlags() {
            return new SpanFlags();
        }

        public void onExit(JoinPoint jp) {
        }
    }

    @After
    public void restore() {
        MonitorFlags.setFlags(saved);
    }

    @Test
    public void databaseAdviceFollowsTheDbBitNotTheEndpointBit() {
        SpanType type = SpanType.fromAdvice(new DbEndpointAdvice());
        // Endpoint bit alone leaves the advice off; DB bit alone turns it on.
        MonitorFlags.setFlags(MonitorFlags.ENDPOINT_ENABLED);
        assertFalse(type.isEnabled());
        MonitorFlags.setFlags(MonitorFlags.DB_ENABLED);
        assertTrue(type.isEnabled());
    }

    @Test
    public void unmarkedAdviceIsAlwaysEnabled() {
        // All bits off, yet an advice with no type marker still reports enabled.
        MonitorFlags.setFlags(0);
        assertTrue(SpanType.fromAdvice(new ExitAdvice() {
            public SpanFlags getFlags() {
                return new SpanFlags();
            }

            public void onExit(JoinPoint jp) {
            }
        }).isEnabled());
    }
}
