package org.pelnolor.apm.agent.tracing;

import java.lang.ref.WeakReference;

/**
 * A request being served, as SlowMethodCollector samples it. The thread is held weakly, so an
 * entry never keeps an ended thread alive.
 */
public class ActiveTrace {
    private final WeakReference<Thread> thread;
    private final String requestId;
    private final String rootName;
    private final long startTime;
    private final String traceId;

    public ActiveTrace(Thread thread, String requestId, String rootName, long startTime, String traceId) {
        this.thread = new WeakReference<Thread>(thread);
        this.requestId = requestId;
        this.rootName = rootName;
        this.startTime = startTime;
        this.traceId = traceId;
    }

    /**
     * Null once the thread is gone.
     */
    public Thread getThread() {
        return thread.get();
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRootName() {
        return rootName;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getTraceId() {
        return traceId;
    }
}
