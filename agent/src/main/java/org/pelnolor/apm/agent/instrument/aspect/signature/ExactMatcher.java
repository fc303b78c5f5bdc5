/*
 * Accepts only a value equal to the expected string.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public class ExactMatcher implements StringMatcher {
    
    private final String expected;
    
    public ExactMatcher(String expected) {
        this.expected = expected;
    }
    
    @Override
    public boolean matches(String value) {
        // Calling equals on expected makes a null value give false instead of throwing.
        return expected.equals(value);
    }
    
}
