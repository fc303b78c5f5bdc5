/*
 * Matches classes whose hierarchy, as reported by ClassInfo, includes the type named by the
 * expression without its trailing "+".
 */
package org.pelnolor.apm.agent.instrument.aspect.classmatch;

import org.pelnolor.apm.agent.hierarchy.ClassInfo;

class SubtypeClassMatcher implements ClassMatcher {
    
    final ClassMatcherFactory owner;
    
    private final String expression;
    private final String typeName;
    public SubtypeClassMatcher(ClassMatcherFactory factory, String expression) {
        this.owner = factory;
        this.expression = expression;
        // For "java.util.List+" this drops the "+" and gives "java/util/List", the slash form that
        // hasAncestor is asked about.
        this.typeName = expression.substring(0, expression.length() - 1 /* + */)
                .replace('.', '/');
    }
    
    @Override
    public boolean matches(String className) {
        // The candidate name is turned into slash form too, so both names are compared in the same
        // form.
        return ClassInfo.forName(className.replace('.', '/'))
                .hasAncestor(typeName);
    }
    
    @Override
    public String expression() {
        return expression;
    }
    
}
