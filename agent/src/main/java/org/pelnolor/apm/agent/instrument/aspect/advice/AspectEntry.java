/*
 * Holds one loaded advice together with the settings that decide when it runs: its span type,
 * optional scope and reentrancy flag, and the advice cast to the before and exit roles it
 * implements. The constructor resolves all of these once, so the interceptors only read fields at
 * call time. The scope claim and reentrancy guard are looked up in the registry, by scope and by
 * advice name.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.api.Advice;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.SpanType;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.ClaimSlotHolder;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.ReentryGuardHolder;

public class AspectEntry {

    private String name;
    private Advice advisor;
    private SpanType spanType;
    private String scope;
    private boolean nested;
    private ExceptionAdvice beforeAdvice;
    private ExitAdvice afterAdvice;
    private boolean around;
    /**
     * Set only when nest is true and null otherwise; shouldIgnore checks isNested before using it.
     */
    private ReentryGuardHolder nestedLock;
    /**
     * Set only for a non-null scope; shouldIgnore checks the scope before reading it.
     */
    private ClaimSlotHolder scopeClaim;


    public AspectEntry(String name, SpanType spanType, String scope, boolean nest, Advice adviceImpl) {
        this.name = name;
        this.advisor = adviceImpl;
        this.spanType = spanType;
        this.scope = scope;
        this.nested = nest;

        // An advice may implement both roles, in which case both fields refer to the same object.
        if (adviceImpl instanceof ExceptionAdvice) {
            beforeAdvice = (ExceptionAdvice) adviceImpl;
        }
        if (adviceImpl instanceof ExitAdvice) {
            afterAdvice = (ExitAdvice) adviceImpl;
        }

        // An entry is around when the advice is a full advice, or an exit advice whose flags ask
        // for the exception. Only around entries receive exit callbacks when the method throws.
        around = adviceImpl instanceof FullAdvice || (afterAdvice != null && adviceImpl.getFlags().hasException());
        if (scope != null) {
            scopeClaim = AspectDefinitionRegistry.getClaim(scope);
        }
        if (nest) {
            nestedLock = AspectDefinitionRegistry.getGuard(name);
        }
    }

    public String getName() {
        return name;
    }

    public Advice getAdvisor() {
        return advisor;
    }

    public SpanType getSpanType() {
        return spanType;
    }

    public String getScope() {
        return scope;
    }

    public boolean isNested() {
        return nested;
    }

    public ExceptionAdvice getBeforeAdvice() {
        return beforeAdvice;
    }

    public ExitAdvice getAfterAdvice() {
        return afterAdvice;
    }

    public boolean isAround() {
        return around;
    }

    public ReentryGuardHolder getNestedLock() {
        return nestedLock;
    }

    public ClaimSlotHolder getScopeClaim() {
        return scopeClaim;
    }
}
