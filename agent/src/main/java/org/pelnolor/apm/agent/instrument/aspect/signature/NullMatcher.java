/*
 * Accepts only null, which is how MatcherFactory matches the parameter text "()".
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public class NullMatcher implements StringMatcher {
    
    @Override
    public boolean matches(String value) {
        return value == null;
    }
    
}
