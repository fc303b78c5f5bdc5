/*
 * Hands each thread its own empty HashMap on first get, which ExceptionLimiter uses for per-thread
 * exception counts.
 */
package org.pelnolor.apm.agent.common.exception;

import java.util.HashMap;
import java.util.Map;

final class CountMapThreadLocal extends ThreadLocal {
    CountMapThreadLocal() {
    }

    protected Map createMap() {
        return new HashMap();
    }

    @Override
    protected Object initialValue() {
        return this.createMap();
    }
}
