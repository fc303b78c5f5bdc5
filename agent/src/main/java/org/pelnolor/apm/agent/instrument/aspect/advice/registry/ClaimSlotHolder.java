/*
 * Gives each thread its own claim slot, which the thread-local creates on first use.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

public class ClaimSlotHolder {

	private ThreadLocal localClaim;

	public ClaimSlotHolder() {
		localClaim = new ClaimSlotThreadLocal(this);
	}

	public ClaimSlot currentClaim() {
		return (ClaimSlot) localClaim.get();
	}

}
