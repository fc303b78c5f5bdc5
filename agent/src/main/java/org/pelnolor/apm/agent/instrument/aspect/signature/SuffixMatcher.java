/*
 * Accepts non-null values ending with the stored suffix, and a null value gives false instead of
 * throwing.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public class SuffixMatcher implements StringMatcher {
    
    private final String suffix;
    
    public SuffixMatcher(String suffix) {
        this.suffix = suffix;
    }
    
    @Override
    public boolean matches(String value) {
        return value != null
                && value.endsWith(suffix);
    }
    
}
