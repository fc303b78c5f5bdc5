package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.config.AgentConfig;

/**
 * Static registry of aspects keyed by name, with per-name guards and per-scope claim slots.
 */
public class AspectDefinitionRegistry {
	private static final Map aspects = new HashMap();
	private static final Map guards = new HashMap();
	private static final Map claims = new HashMap();

	public static boolean isAllowed(String aspect) {
		// When the agent type is ALL, every aspect passes.
		if (!ApplicationType.ALL.equals(AgentConfig.getApplicationType())) {
			// Aspects that were never registered are allowed, not rejected.
			if (aspects.get(aspect) == null) {
				return true;
			} else {
				AspectDefinition ad = (AspectDefinition)aspects.get(aspect);
				if (ApplicationType.ALL.equals(ad.getMatchMode())) {
					return true;
				} else {
					return AgentConfig.getApplicationType().equals(ad.getMatchMode());
				}
			}
		} else {
			return true;
		}
	}

	public static AspectDefinition getAspect(String aspect) {
		return (AspectDefinition) aspects.get(aspect);
	}

	public static Collection getAllAspects() {
		return aspects.values();
	}

	/**
	 * Re-registering a name replaces the definition and, if reentrant, its guard holder, dropping
	 * its per-thread state. Aspects that share a scope share one slot, and the last
	 * registration replaces it.
	 */
	public static void register(AspectDefinition aspectDefinition) {
		aspects.put(aspectDefinition.getName(), aspectDefinition);
		if (aspectDefinition.isReentrant()) {
			guards.put(aspectDefinition.getName(), new ReentryGuardHolder(aspectDefinition.getName()));
		}
		if (aspectDefinition.getScope() != null) {
			claims.put(aspectDefinition.getScope(), new ClaimSlotHolder());
		}
	}

	public static ReentryGuardHolder getGuard(String name) {
		return (ReentryGuardHolder) guards.get(name);
	}

	public static ClaimSlotHolder getClaim(String name) {
		return (ClaimSlotHolder) claims.get(name);
	}
}
