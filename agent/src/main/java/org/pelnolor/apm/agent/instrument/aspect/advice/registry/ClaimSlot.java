/*
 * Lets one claimant hold a slot until that claimant releases it.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

public interface ClaimSlot {
	boolean claim(Object claimant);
	boolean release(Object claimant);
	boolean isClaimed();
}
