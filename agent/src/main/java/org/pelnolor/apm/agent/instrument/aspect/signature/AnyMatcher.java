/*
 * Accepts every value, null included, and so serves as the wildcard.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

public class AnyMatcher implements StringMatcher {
    
    @Override
    public boolean matches(String value) {
        return true;
    }
    
}
