package org.pelnolor.apm.agent.hierarchy;

/**
 * Wrap cache value, which has timestamp
 */
final class CacheValue {
    final Object value;
    /**
     * Set to the put time in ms; get compares it against the TTL.
     */
    final long   timestamp;

    CacheValue(Object value, long timestamp){
        this.value = value;
        this.timestamp = timestamp;
    }
}
