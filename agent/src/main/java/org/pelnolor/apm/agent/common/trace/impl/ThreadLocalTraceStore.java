/*
 * Keeps at most one Trace per thread in a static ThreadLocal shared by every instance. The start
 * methods refuse to run while the calling thread already holds a trace, so clear must be called
 * before a thread starts another. The three getters all return the same entry.
 */
package org.pelnolor.apm.agent.common.trace.impl;

import java.util.concurrent.atomic.AtomicLong;

import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;

/**
 * 
 * ThreadLocalTraceStore
 * @Description: 将trace链路追踪和一个特定的线程对应起来，类似线程单例模式，可在线程内部各个方法之间随意共享
 */
public class ThreadLocalTraceStore implements TraceStore {

	private static final ThreadLocal currentTrace = new ThreadLocal();

	/**
	 * Per-instance counter handed out by startTrace: the first trace gets sequence 0, the next
	 * gets 1, and so on.
	 */
	private final AtomicLong sequence = new AtomicLong(0L);

	@Override
	public Trace currentTrace() {
		return (Trace) currentTrace.get();
	}

	@Override
	public Trace getTrace() {
		return (Trace) currentTrace.get();
	}

	@Override
    public Trace rootTrace() {
		return (Trace) currentTrace.get();
	}

	@Override
	public Trace createRootTrace() {
		checkNoActiveTrace();

		Trace trace = newRootTrace();

		currentTrace.set(trace);

		return trace;
	}

    @Override
    public Trace startChildTrace(TraceInfo parent, String tName, Sampler sampler) {

		checkNoActiveTrace();

        TraceImpl trace = new TraceImpl(tName, parent, sampler);

		currentTrace.set(trace);

		return trace;
	}

	private void checkNoActiveTrace() {
		if (currentTrace.get() != null) {
		    throw new RuntimeException("Trace Object already exist.");
		}
	}

	@Override
    public Trace startTrace(String tName, long localTxId, Sampler sampler) {
		checkNoActiveTrace();

        // The caller's localTxId becomes the trace id; only the sequence comes from this store.
        TraceImpl trace = new TraceImpl(tName, localTxId, nextSequence(),sampler);

		currentTrace.set(trace);

		return trace;
	}

	private Trace newRootTrace() {
        return null;
	}

    private long nextSequence() {
        return sequence.getAndIncrement();
    }

	@Override
	public void clear() {
		currentTrace.remove();
	}

	public static Trace getCurrentTrace() {
		return (Trace) currentTrace.get();
	}

	/**
	 * Sets the entry directly, bypassing the no-active-trace check.
	 */
	public static void setCurrentTrace(Trace trace) {
		currentTrace.set(trace);
	}
}
