/*
 * Wraps another full advice so that its exception and exit callbacks also drive the per-thread
 * reentry guard registered under the given name.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.ReentryGuardHolder;

public class ReentrantAdvice implements FullAdvice {

	private FullAdvice delegate;
	private ReentryGuardHolder guard;

	public ReentrantAdvice(FullAdvice delegate, String name) {
		this.delegate = delegate;
		this.guard = AspectDefinitionRegistry.getGuard(name);
	}

	@Override
	public void onException(JoinPoint joinPoint) {
		// Marks the guard before the wrapped advice runs, so code it reaches on this thread sees
		// it set.
		guard.currentGuard().enter();
		delegate.onException(joinPoint);
	}

	@Override
	public void onExit(JoinPoint joinPoint) {
		delegate.onExit(joinPoint);
		// Cleared only after the wrapped exit returns; if that call throws, the guard stays set.
		guard.currentGuard().exit();
	}

	@Override
	public SpanFlags getFlags() {
		return delegate.getFlags();
	}
}
