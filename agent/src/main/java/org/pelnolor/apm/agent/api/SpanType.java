package org.pelnolor.apm.agent.api;

import org.pelnolor.apm.agent.config.MonitorFlags;

/**
 * Kind of an advice, taken from its marker interface. Each kind is switched on and off by a bit
 * of MonitorFlags; a kind with bit 0 is always enabled.
 */
public enum SpanType {
    DATABASE(MonitorFlags.DB_ENABLED),
    TRACE(MonitorFlags.TRACE_ENABLED),
    ENDPOINT(MonitorFlags.ENDPOINT_ENABLED),
    CUSTOM_ENDPOINT(MonitorFlags.CUSTOM_ENDPOINT_ENABLED),
    THREADPOOL(MonitorFlags.THREADPOOL_ENABLED),
    BUSINESS(MonitorFlags.BUSINESS_ENABLED),
    JS(MonitorFlags.JS_ENABLED),
    LOG(MonitorFlags.LOGAPPEND_ENABLED),
    EXCEPTION(0),
    PROPERTIES(0),
    PROBE(0),
    DEFAULT(0);

    private final int bit;

    SpanType(int bit) {
        this.bit = bit;
    }

    public boolean isEnabled() {
        return bit == 0 || (MonitorFlags.getFlags() & bit) != 0;
    }

    /**
     * Never null. The specific marker wins: DatabaseType and TraceType over the EndpointType of
     * AbstractCustomSpanAdvice, and DatabaseType over ProbeMarker.
     */
    public static SpanType fromAdvice(Advice advice) {
        if (advice instanceof DatabaseType) {
            return DATABASE;
        } else if (advice instanceof TraceType) {
            return TRACE;
        } else if (advice instanceof CustomEndpointType) {
            return CUSTOM_ENDPOINT;
        } else if (advice instanceof ThreadPoolType) {
            return THREADPOOL;
        } else if (advice instanceof BusinessType) {
            return BUSINESS;
        } else if (advice instanceof JsType) {
            return JS;
        } else if (advice instanceof LogType) {
            return LOG;
        } else if (advice instanceof ExceptionType) {
            return EXCEPTION;
        } else if (advice instanceof PropertiesType) {
            return PROPERTIES;
        } else if (advice instanceof EntryType || advice instanceof EndpointType) {
            return ENDPOINT;
        } else if (advice instanceof ProbeMarker) {
            return PROBE;
        }
        return DEFAULT;
    }
}
