/*
 * A flag that enter sets, exit clears and isEntered reports.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

public interface ReentryGuard {
	void enter();

	void exit();

	boolean isEntered();
}
