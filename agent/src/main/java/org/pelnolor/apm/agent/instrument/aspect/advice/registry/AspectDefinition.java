/*
 * Mutable description of a named aspect for the registry: its pointcut, an optional scope that
 * gives it a shared claim slot, the application type it applies to, and flags for reentrancy and
 * disabling.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice.registry;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.CompositeExpression;

public class AspectDefinition {

	private final String name;
	private CompositeExpression pointcut;
	private String scope = null;
	/**
	 * With ALL, the registry allows the aspect whatever application type the agent runs as.
	 */
	private ApplicationType matchMode = ApplicationType.ALL;
	/**
	 * When true, registering the definition creates a reentry guard under its name.
	 */
	private boolean reentrant;
	private boolean disabled = false;

	public AspectDefinition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public CompositeExpression getPointcut() {
		return pointcut;
	}

	public void setPointcut(CompositeExpression pointcut) {
		this.pointcut = pointcut;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public ApplicationType getMatchMode() {
		return matchMode;
	}

	public void setMatchMode(ApplicationType matchMode) {
		this.matchMode = matchMode;
	}

	public boolean isReentrant() {
		return reentrant;
	}

	public void setReentrant(boolean reentrant) {
		this.reentrant = reentrant;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

}
