package org.pelnolor.apm.agent.instrument.aspect.matcher;

import org.pelnolor.apm.agent.instrument.aspect.signature.MatcherFactory;
import org.pelnolor.apm.agent.instrument.aspect.signature.StringMatcher;

public class MethodMatcher {
    private StringMatcher nameMatcher;
    private StringMatcher descMatcher;
    private StringMatcher classMatcher;


    /**
     * The className argument is ignored. Owner feeds the class-part matcher, and name and desc
     * feed the name and parameter matchers.
     */
    public MethodMatcher(String owner, String className, String name, String desc) {
        //don't use [className] to match currently
        nameMatcher = MatcherFactory.getInstance().parseName(name);
        descMatcher = MatcherFactory.getInstance().parseParams(desc);
        classMatcher = MatcherFactory.getInstance().parseOwner(owner);
    }

    public boolean matches(String className, String owner, String name, String desc) {
        // All three parts must match; the owner argument is not consulted.
        return nameMatcher.matches(name) && descMatcher.matches(desc) && classMatcher.matches(className);
    }

}
