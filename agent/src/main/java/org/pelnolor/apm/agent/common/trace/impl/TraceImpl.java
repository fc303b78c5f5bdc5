/*
 * Trace that pairs a sampler and an id string with a TraceInfo. The first constructor builds a
 * fresh TraceInfoImpl from id and sequence. The second adopts an existing TraceInfo, as
 * startChildTrace does with the parent passed in.
 */
package org.pelnolor.apm.agent.common.trace.impl;

import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;

public final class TraceImpl implements Trace {

	private Sampler sampler;

	private String agentId;

	private final TraceInfo traceInfo;

	public TraceImpl(String agentId, long id, long sequence, Sampler sampler) {
		this.sampler = sampler;

		this.agentId = agentId;

		this.traceInfo = new TraceInfoImpl(agentId, id, sequence);

	}

	public TraceImpl(String agentId, TraceInfo traceInfo, Sampler sampler) {

		this.sampler = sampler;

		this.agentId = agentId;

		this.traceInfo = traceInfo;
	}

	@Override
	public String getTraceId() {
		// Returns the name the trace was created with, which RunnableWrapper supplies as the
		// transaction's agent id.
		return agentId;
	}

	@Override
	public TraceInfo getTraceInfo() {
		return traceInfo;
	}

	@Override
	public boolean isSampled() {
		return this.sampler.isSampled();
	}

	@Override
	public boolean isSpanEnabled() {
		// Spans count as enabled only for a root trace info.
		return getTraceInfo().isRoot();
	}

	@Override
	public Sampler getSampler() {
		return sampler;
	}
}
