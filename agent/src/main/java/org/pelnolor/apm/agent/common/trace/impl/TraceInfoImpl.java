package org.pelnolor.apm.agent.common.trace.impl;

import org.pelnolor.apm.agent.common.trace.TraceInfo;

/**
 * Immutable trace info: name is the transaction id, id the span id and sequence the parent span
 * id. Only infos built by the public constructor are roots.
 */
public class TraceInfoImpl implements TraceInfo {

    private final String name;

    private final long id;

    private final long sequence;

    private final boolean root;

    private final long startTime = System.currentTimeMillis();

    public TraceInfoImpl(String name, long id, long sequence) {
        this(name, id, sequence, true);
    }

    private TraceInfoImpl(String name, long id, long sequence, boolean root) {
        this.name = name;
        this.id = id;
        this.sequence = sequence;
        this.root = root;
    }

    /**
     * Rebuilds the info sent by an upstream caller: spanId becomes the id and parentSpanId the
     * sequence.
     */
    public static TraceInfo create(String transactionId, long parentSpanId, long spanId) {
        return new TraceInfoImpl(transactionId, spanId, parentSpanId, false);
    }

    /**
     * Returns the next hop, a new child on each call: same name, a fresh id, and this id as its
     * sequence.
     */
    @Override
    public TraceInfo getParent() {
        return new TraceInfoImpl(name, RandomIdGenerator.nextIdExcluding(id, sequence), id, false);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The name, which for a root is the trace id its TraceImpl reports.
     */
    @Override
    public String getType() {
        return name;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * An immutable info is never ended, so this is always 0.
     */
    @Override
    public long getEndTime() {
        return 0L;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public boolean isRoot() {
        return root;
    }
}
