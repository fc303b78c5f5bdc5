package org.pelnolor.apm.agent.slowurl;

import org.pelnolor.apm.agent.tracing.TraceRegistry;

/**
 * Called from Transaction.finish when details are enabled.
 */
public class SlowUrlRecorder {

    /**
     * Nothing reads per-URL durations, so none are kept.
     */
    public static void record(String url, long interval) {
    }

    /**
     * Drops the current thread's active trace, which TraceRecorder.record registered.
     */
    public static void clear() {
        TraceRegistry.unregister();
    }
}
