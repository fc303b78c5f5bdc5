/*
 * Builds class matchers from rule text through one shared instance. Text ending in "+" yields a
 * subtype matcher, and any other text yields an exact-name matcher.
 */
package org.pelnolor.apm.agent.instrument.aspect.classmatch;

/**
 * 从规则描述创建类规则匹配器.
 * <p>
 * 这里只允许两种方式的规则:
 * 1. 精确单类的规则
 * 2. 子孙继承的规则.
 */
public class ClassMatcherFactory {
    
    // ----- Singleton -----
    private static ClassMatcherFactory instance = new ClassMatcherFactory();
    
    public static ClassMatcherFactory getInstance() {
        return instance;
    }
    // ---------------------
    
    public ClassMatcher createMatcher(String expression) {
        // The "+" stays in the expression passed on, and the subtype matcher strips it itself. A
        // null expression throws here.
        if (expression.endsWith("+")) {
            return new SubtypeClassMatcher(this, expression);
        } else {
            return new ExactClassMatcher(this, expression);
        }
    }
    
}
