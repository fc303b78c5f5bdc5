/*
 * Contract for testing a class name against one rule and giving back that rule's source text.
 */
package org.pelnolor.apm.agent.instrument.aspect.classmatch;

/**
 * 检查指定类名是否符合某种规则.
 * <p>
 * 这可能是一个精确匹配的规则, 或者是一个子继承的规则.
 */
public interface ClassMatcher {
    
    public boolean matches(String className);
    
    public String expression();
}
