/*
 * Per-thread storage contract for traces: getters for the active trace, start methods that install
 * a new one, and clear to remove it.
 */
package org.pelnolor.apm.agent.common.trace.impl;

import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;

/**
 * 
 * TraceStore
 * @Description: trace链路追踪的存储接口
 */
public interface TraceStore {

	Trace currentTrace();

	Trace getTrace();

    Trace rootTrace();

	Trace createRootTrace();

    Trace startChildTrace(TraceInfo parent, String tName, Sampler sampler);

    Trace startTrace(String tName, long localTxId, Sampler sampler);

	void clear();

}
