/*
 * A plain boolean with no nesting count: one exit clears it however many enters came before.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

class ReentryGuardImpl implements ReentryGuard {
	
	private boolean entered = false;

	@Override
	public void enter() {
		entered = true;
	}

	@Override
	public void exit() {
		entered = false;
	}

	@Override
	public boolean isEntered() {
		return entered;
	}
}
