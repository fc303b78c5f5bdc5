/*
 * Thread-aware tracing entry point covering several jobs: starting, reading and clearing the
 * current thread's trace, agent metadata, trace info creation, and a resettable flow counter.
 */
package org.pelnolor.apm.agent.common.trace;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pelnolor.apm.agent.common.sampling.Sampler;

public interface Tracer {

    /**
     * Interface fields are implicitly static final, so this is one flag for the whole process,
     * starting true.
     */
    AtomicBoolean enabled = new AtomicBoolean(true);

    Trace currentTrace();

    Trace rootTrace();

	Trace startChildTrace(TraceInfo parent, String tName, Sampler sampler);

    Trace startTrace(String tName, Sampler sampler);

    void clear();

	String getTraceIdString();

	String getAgentId();

	int getSequence();

    void setSequence(int sequence);

    String getAgentName();

    long getStartTime();

    public TraceInfo createTraceInfo(String transactionId, long parentSpanId, long spanId, short flags);

	Trace createRootTrace();


	long getFlowCount();

	void incrementFlowCount();

	void resetFlowCount();

	String getTraceIdAtDepth(int depth);

	int getMaxDepth();
}
