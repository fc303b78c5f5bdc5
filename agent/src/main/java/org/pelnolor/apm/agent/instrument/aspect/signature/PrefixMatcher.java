/*
 * Accepts non-null values that start with the stored prefix. An empty prefix accepts every
 * non-null value.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public class PrefixMatcher implements StringMatcher {
    
    private final String prefix;
    
    public PrefixMatcher(String prefix) {
        this.prefix = prefix;
    }
    
    @Override
    public boolean matches(String value) {
        return value != null
                && value.startsWith(prefix);
    }
    
}
