/*
 * One test deciding whether a string, which may be null, satisfies one part of a pattern.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public interface StringMatcher {
    
    public boolean matches(String value);
    
}
