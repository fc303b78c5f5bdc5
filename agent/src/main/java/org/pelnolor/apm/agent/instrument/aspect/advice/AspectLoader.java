/*
 * Turns an aspect class name into an AspectEntry by loading the class, looking up its registered
 * definition and creating an instance. Full advices whose definition is reentrant are wrapped in
 * ReentrantAdvice and marked nested. Every other advice gets nested false, even when its
 * definition asks for reentrancy.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.api.Advice;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.SpanType;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinition;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;

public class AspectLoader {

    /**
     * Loads and initializes the aspect class through the given loader, then reads its registered
     * definition. With no definition, the scope stays null and the entry is not nested.
     */
    public static AspectEntry loadAspect(ClassLoader loader, String aspectName) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Passing true initializes the class, which runs its static initializers before the
        // registry is read below.
        Class<?> clazz = Class.forName(aspectName, true, loader);
        AspectDefinition definition = AspectDefinitionRegistry.getAspect(aspectName);
        String scope = null;
        boolean isNested = false;
        if (definition != null) {
            if (definition.getScope() != null) {
                scope = definition.getScope();
            }
            if (definition.isReentrant()) {
                isNested = true;
            }
        }
        if (FullAdvice.class.isAssignableFrom(clazz)) {
            // Requires an accessible no-argument constructor; otherwise the declared instantiation
            // or access exceptions propagate to the caller.
            FullAdvice fullAdvice = (FullAdvice) clazz.newInstance();
            SpanType spanType = SpanType.fromAdvice(fullAdvice);
            if (isNested) {
                return new AspectEntry(aspectName, spanType, scope, isNested,
                        new ReentrantAdvice(fullAdvice, aspectName));
            }
            return new AspectEntry(aspectName, spanType, scope, isNested, fullAdvice);
        }

        // A class that is not an Advice fails this cast with a ClassCastException.
        Advice advice = (Advice) clazz.newInstance();
        SpanType spanType = SpanType.fromAdvice(advice);
        return new AspectEntry(aspectName, spanType, scope, false, advice);
    }
}
