/*
 * Hands each thread its own reentry guard, which starts unentered the first time that thread asks.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

public class ReentryGuardHolder {

	private ThreadLocal localGuard;

	public ReentryGuardHolder(String aspectName) {
		localGuard = new ReentryGuardThreadLocal(this);
	}

	public ReentryGuard currentGuard() {
		return (ReentryGuard) localGuard.get();
	}

}
