/*
 * Pairs one class matcher with a list of method matchers, so a method matches when its owner
 * passes the class pattern and any one method pattern passes. Patterns added with the same class
 * text share one AspectMatcher. A different class text yields a MatcherList holding both, so
 * callers must keep the group that add returns.
 */
package org.pelnolor.apm.agent.instrument.aspect.matcher;

import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.instrument.aspect.classmatch.ClassMatcher;
import org.pelnolor.apm.agent.instrument.aspect.classmatch.ClassMatcherFactory;

public class AspectMatcher implements MatcherGroup {
    private ClassMatcher classMatcher;
    private List methodMatchers;

    public AspectMatcher(String modifiers, String returnType, String className, String methodName, String parameters) {
        methodMatchers = new ArrayList();
        classMatcher = ClassMatcherFactory.getInstance().createMatcher(className);
        methodMatchers.add(new MethodMatcher(modifiers, returnType, methodName, parameters));
    }

    @Override
    public MatcherGroup add(String modifiers, String returnType, String className, String methodName, String parameters) {
        if (addIfMatches(modifiers, returnType, className, methodName, parameters)) {
            return this;
        }
        return new MatcherList(this, new AspectMatcher(modifiers, returnType, className, methodName, parameters));
    }

    public boolean addIfMatches(String modifiers, String returnType, String className, String methodName, String parameters) {
        // Compares raw text with the class matcher's expression, so class patterns that are
        // written differently but are equivalent stay in separate matchers.
        if (className.equals(classMatcher.expression())) {
            methodMatchers.add(new MethodMatcher(modifiers, returnType, methodName, parameters));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean matchesName(String className) {

        // Only the class pattern is checked; the method patterns are not consulted.
        return classMatcher.matches(className);
    }

    @Override
    public boolean matchesSignature(MethodSignature signature) {
        if (classMatcher.matches(signature.getOwner())) {
            for (Object matcher : methodMatchers) {
                // MethodMatcher ignores the return type passed here, so return types never affect
                // the result.
                if (((MethodMatcher) matcher).matches(signature.getAccess(), signature.getReturnType(), signature.getName(), signature.getParameters())) {
                    return true;
                }
            }
        }
        return false;
    }
}
