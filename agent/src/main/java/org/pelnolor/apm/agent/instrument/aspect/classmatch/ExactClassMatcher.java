/*
 * Matches a class name only when it equals the stored expression character for character, so
 * dotted and slashed forms are not treated as the same.
 */
package org.pelnolor.apm.agent.instrument.aspect.classmatch;

class ExactClassMatcher implements ClassMatcher {
    
    final ClassMatcherFactory owner;
    
    private final String expression;
    public ExactClassMatcher(ClassMatcherFactory factory, String expression) {
        this.owner = factory;
        this.expression = expression;
    }
    
    @Override
    public boolean matches(String className) {
        // The comparison is case-sensitive, and a null className throws instead of giving false.
        return className.equals(expression);
    }
    
    @Override
    public String expression() {
        return expression;
    }
    
}
