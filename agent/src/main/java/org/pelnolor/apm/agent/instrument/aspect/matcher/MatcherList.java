/*
 * Matches when any of its AspectMatchers does, checking them in insertion order. add gives a new
 * pattern to the first member whose class text equals it, otherwise appends a new AspectMatcher,
 * and always returns this list.
 */
package org.pelnolor.apm.agent.instrument.aspect.matcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.pelnolor.apm.agent.api.MethodSignature;

public class MatcherList implements MatcherGroup {
    private List matchers;

    public MatcherList(AspectMatcher m1,AspectMatcher m2){
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and add
        // appends to it.
        matchers= new ArrayList(Arrays.asList(m1,m2));
    }
    @Override
    public MatcherGroup add(String modifiers, String returnType, String className, String methodName, String parameters) {
        for(Object matcher:matchers){
            if (((AspectMatcher)matcher).addIfMatches(modifiers,returnType,className,methodName,parameters)){
                return this;
            }
        }
        matchers.add(new AspectMatcher(modifiers,returnType,className,methodName,parameters));
        return this;
    }

    @Override
    public boolean matchesName(String className) {
        for(Object matcher:matchers){
            if (((AspectMatcher)matcher).matchesName(className)){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchesSignature(MethodSignature signature) {
        for(Object matcher:matchers){
            if (((AspectMatcher)matcher).matchesSignature(signature)){
                return true;
            }
        }
        return false;
    }
}
