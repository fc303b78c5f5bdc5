/*
 * Read-only view of one trace: its id string, position info and sampling decision.
 */
package org.pelnolor.apm.agent.common.trace;

import org.pelnolor.apm.agent.common.sampling.Sampler;

/**
 * 
 * Trace
 * @Description: trace链路追踪的实体
 */
public interface Trace {

	String getTraceId();

	TraceInfo getTraceInfo();

	boolean isSampled();

	boolean isSpanEnabled();

	Sampler getSampler();

}
