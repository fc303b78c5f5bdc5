/*
 * Thread-local whose initial value is a new guard, so each thread starts with its own unentered
 * guard.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

class ReentryGuardThreadLocal extends ThreadLocal {

	final ReentryGuardHolder owner;

	ReentryGuardThreadLocal(ReentryGuardHolder owner) {
		this.owner = owner;
	}

	protected ReentryGuard createGuard() {
		return new ReentryGuardImpl();
	}

	@Override
	protected Object initialValue() {
		return this.createGuard();
	}
}
