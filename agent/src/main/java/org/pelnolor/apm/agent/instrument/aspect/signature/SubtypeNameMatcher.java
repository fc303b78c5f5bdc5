/*
 * Accepts a class name when ClassInfo reports the type named before the trailing "+" among its
 * ancestors.
 */
package org.pelnolor.apm.agent.instrument.aspect.signature;

import org.pelnolor.apm.agent.hierarchy.ClassInfo;

public class SubtypeNameMatcher implements StringMatcher {
    
    private final String typeName;
    
    public SubtypeNameMatcher(String expected) {
        // For example, "a.b.Base+" is stored as "a/b/Base", the slash form used on both sides of
        // the comparison.
        this.typeName = expected.substring(0, expected.length() - 1 /* + */)
                .replace('.', '/');
    }
    
    @Override
    public boolean matches(String value) {
        // A null value throws here, unlike in the prefix and suffix matchers.
        return ClassInfo.forName(value.replace('.', '/'))
                .hasAncestor(typeName);
    }
    
}
