/*
 * A slot with a single owner. A claim fails while the slot is held.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

class ClaimSlotImpl implements ClaimSlot {
	
	private Object claimant = null;

	@Override
	public boolean claim(Object claimant) {
		if (this.claimant == null) {
			this.claimant = claimant;
			return true;
		}
		return false;
	}

	@Override
	public boolean release(Object claimant) {
		// Releasing an empty slot returns true. A different claimant, compared by identity, gets
		// false and the holder is kept.
		if (this.claimant == null) {
			return true;
		} else if (this.claimant == claimant) {
			this.claimant = null;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isClaimed() {
		return this.claimant != null;
	}
}
