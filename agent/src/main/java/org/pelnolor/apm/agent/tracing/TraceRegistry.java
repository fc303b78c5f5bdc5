package org.pelnolor.apm.agent.tracing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The traces running now, one per thread: TraceRecorder.record adds the current thread's,
 * SlowUrlRecorder.clear removes it.
 */
public class TraceRegistry {
    private static final Map ACTIVE = new ConcurrentHashMap();

    public static void register(ActiveTrace trace) {
        ACTIVE.put(Long.valueOf(Thread.currentThread().getId()), trace);
    }

    public static void unregister() {
        ACTIVE.remove(Long.valueOf(Thread.currentThread().getId()));
    }

    public static int getActiveCount() {
        return ACTIVE.size();
    }

    /**
     * A snapshot, since request threads change the registry while the collector reads it.
     */
    public static List getActiveTraces() {
        return new ArrayList(ACTIVE.values());
    }

    /**
     * Every active trace gets a request id and is sampled, so there is no per-URL counter to reset.
     */
    public static void resetUrlCounter() {
    }
}
