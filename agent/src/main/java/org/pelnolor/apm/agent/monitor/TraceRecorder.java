package org.pelnolor.apm.agent.monitor;

import java.util.concurrent.atomic.AtomicLong;

import org.pelnolor.apm.agent.tracing.ActiveTrace;
import org.pelnolor.apm.agent.tracing.TraceRegistry;

/**
 * Registers the current thread's request for slow-method sampling; SlowUrlRecorder.clear drops it
 * when the transaction finishes.
 */
public class TraceRecorder {

    private static final AtomicLong COUNT = new AtomicLong();

    /**
     * The trace id and the span id can repeat across requests, so a counter ends the key
     * "traceId-spanId-n" of one request; url names its root. The flow number equals the trace id
     * on the only path and is not kept.
     */
    public static void record(String traceId, String flowNo, long spanId, String url) {
        TraceRegistry.register(new ActiveTrace(Thread.currentThread(), traceId + "-" + spanId + "-" + COUNT.incrementAndGet(),
                url, System.currentTimeMillis(), traceId));
    }
}
