/*
 * Holds one sampled call path of a request as an immutable, serializable value: the constructor
 * sets every field once and each getter only returns its field. The request id, root name, start
 * time and trace id have the same names and types as the fields of ActiveTrace, so a sampled path
 * can be grouped with its request and its trace.
 */
package org.pelnolor.apm.agent.tracing;

import java.io.Serializable;

/**
 * One sampled call path of a request, sent as JavaStackTraceData.
 */
public class StackTraceMessage implements Serializable {
    /**
     * Fixed serialization version; changing it makes forms serialized before the change fail to
     * deserialize into this class.
     */
    private static final long serialVersionUID = 5412003215870366081L;

    private final String requestId;
    private final String path;
    private final String rootName;
    private final long startTime;
    private final long roundedDuration;
    private final long duration;
    private final String traceId;

    public StackTraceMessage(String requestId, String path, String rootName, long startTime, long roundedDuration,
                             long duration, String traceId) {
        this.requestId = requestId;
        this.path = path;
        this.rootName = rootName;
        this.startTime = startTime;
        this.roundedDuration = roundedDuration;
        this.duration = duration;
        this.traceId = traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getPath() {
        return path;
    }

    public String getRootName() {
        return rootName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRoundedDuration() {
        return roundedDuration;
    }

    public long getDuration() {
        return duration;
    }

    public String getTraceId() {
        return traceId;
    }
}
