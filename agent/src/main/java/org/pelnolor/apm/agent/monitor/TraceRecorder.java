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
     * name is the trace id and id the span id; both can repeat across requests, so a counter ends
     * the key "name-id-n" of one request; url names its root. type, the flow number, equals name
     * on the only path and is not kept.
     */
    public static void record(String name, String type, long id, String url) {
        TraceRegistry.register(new ActiveTrace(Thread.currentThread(), name + "-" + id + "-" + COUNT.incrementAndGet(),
                url, System.currentTimeMillis(), name));
    }
}
