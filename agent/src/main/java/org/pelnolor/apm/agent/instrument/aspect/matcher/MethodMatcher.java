package org.pelnolor.apm.agent.instrument.aspect.matcher;

import org.pelnolor.apm.agent.instrument.aspect.signature.MatcherFactory;
import org.pelnolor.apm.agent.instrument.aspect.signature.StringMatcher;

public class MethodMatcher {
    private StringMatcher nameMatcher;
    private StringMatcher descMatcher;
    private StringMatcher modifierMatcher;


    /**
     * The returnType argument is ignored. Modifiers feed the modifier matcher, and name and desc
     * feed the name and parameter matchers.
     */
    public MethodMatcher(String modifiers, String returnType, String name, String desc) {
        //don't use [returnType] to match currently
        nameMatcher = MatcherFactory.getInstance().parseName(name);
        descMatcher = MatcherFactory.getInstance().parseParams(desc);
        modifierMatcher = MatcherFactory.getInstance().parseModifiers(modifiers);
    }

    public boolean matches(String access, String returnType, String name, String desc) {
        // All three parts must match; the returnType argument is not consulted.
        return nameMatcher.matches(name) && descMatcher.matches(desc) && modifierMatcher.matches(access);
    }

}
