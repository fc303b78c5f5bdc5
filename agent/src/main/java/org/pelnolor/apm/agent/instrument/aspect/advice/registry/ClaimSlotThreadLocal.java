/*
 * Thread-local whose initial value is a new slot, so each thread starts with its own unclaimed
 * slot.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

class ClaimSlotThreadLocal extends ThreadLocal {

	final ClaimSlotHolder owner;

	ClaimSlotThreadLocal(ClaimSlotHolder owner) {
		this.owner = owner;
	}

	protected ClaimSlot createClaim() {
		return new ClaimSlotImpl();
	}

	@Override
	protected Object initialValue() {
		return this.createClaim();
	}
}
