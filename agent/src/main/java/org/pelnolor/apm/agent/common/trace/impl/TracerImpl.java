/*
 * Tracer that keeps trace objects in a ThreadLocalTraceStore and reads agent metadata from an
 * AgentInformation. setAgentInformation must be called before startTrace or any metadata getter,
 * since they read that field directly; TracerFactory does this right after construction. The flow
 * count is a shared atomic counter that callers increment and FlowCountResetTask zeroes every ten
 * seconds.
 */
package org.pelnolor.apm.agent.common.trace.impl;

import java.util.concurrent.atomic.AtomicLong;

import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.info.AgentInformation;

/**
 * 
 * TracerImpl
 * @Description: 链路追踪Tracer的实现类
 */
public class TracerImpl implements Tracer {

	private final TraceStore traceStore;

	private AgentInformation agentInformation;

	/**
	 * Thread-safe counter shared by all threads; getFlowCount returns the count since the last
	 * reset.
	 */
	private final AtomicLong flowCount = new AtomicLong(0L);

	public TracerImpl() {
		this.traceStore = new ThreadLocalTraceStore();
	}

	@Override
	public Trace currentTrace() {
		return traceStore.currentTrace();
	}

	public Trace getCurrentTrace() {
		return traceStore.currentTrace();
	}

	@Override
	public Trace rootTrace() {
		return traceStore.rootTrace();
	}

	@Override
	public Trace createRootTrace() {
		return traceStore.createRootTrace();
	}

	@Override
	public Trace startChildTrace(TraceInfo parent, String tName, Sampler sampler) {
		return traceStore.startChildTrace(parent, tName, sampler);
	}

	@Override
    public Trace startTrace(String tName, Sampler sampler) {
		// The agent start time is passed as the trace's local transaction id, so every trace
		// started here shares it and differs only by the store's sequence.
		return traceStore.startTrace(tName, agentInformation.getStartTime(), sampler);
    }

    @Override
	public void clear() {
        traceStore.clear();
	}

	public AgentInformation getAgentInformation() {
		return agentInformation;
	}

	@Override
	public String getTraceIdString() {
		return this.agentInformation.getTraceIdString();
	}

	@Override
	public String getAgentId() {
		return this.agentInformation.getAgentId();
	}

	@Override
	public String getAgentName() {
		return this.agentInformation.getAgentName();
	}

	@Override
	public long getStartTime() {
		return this.agentInformation.getStartTime();
	}

	@Override
	public int getSequence() {
		return this.agentInformation.getSequence();
	}

	@Override
	public void setSequence(int value) {
		this.agentInformation.setSequence(value);
	}

	@Override
	public int getMaxDepth() {
		return this.agentInformation.getMaxDepth();
	}

    @Override
    public String getTraceIdAtDepth(int depth) {
        // Depth above zero builds name@host:depth, e.g. agent "order" on host "hostA" at depth 2
        // gives "order@hostA:2"; zero or negative depth returns the trace id string.
        if (depth > 0) {
            return this.agentInformation.getAgentName() + "@" + this.agentInformation.getHostAddress() + ":" + depth;
        }
        return this.agentInformation.getTraceIdString();
    }

    @Override
	public TraceInfo createTraceInfo(String transactionId, long parentSpanId, long spanId, short flags) {
		// A null transactionId is rejected up front; the two span ids are passed on to
		// TraceInfoImpl.create.
		if (transactionId == null) {
			throw new NullPointerException("transactionId must not be null");
		}
		return TraceInfoImpl.create(transactionId, parentSpanId, spanId);
	}

	public void setAgentInformation(AgentInformation agentInformation) {
		if (agentInformation == null) {
			throw new NullPointerException("agentInformation must not be null");
		}
		this.agentInformation = agentInformation;
	}

	@Override
	public long getFlowCount() {
		return flowCount.get();
	}

	@Override
	public void incrementFlowCount() {
		flowCount.incrementAndGet();
	}

	@Override
	public void resetFlowCount() {
		flowCount.set(0);
	}
}
