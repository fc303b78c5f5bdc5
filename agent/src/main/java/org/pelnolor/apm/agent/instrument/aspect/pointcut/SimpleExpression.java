/*
 * Holds pointcut expression text together with the matcher ExpressionMatcher parses from it.
 * Identity rests on the text alone, because equals, hashCode, getName and toString all use it, so
 * two texts differing only in whitespace are unequal.
 */
package org.pelnolor.apm.agent.instrument.aspect.pointcut;

import org.pelnolor.apm.agent.api.ClassRule;
import org.pelnolor.apm.agent.api.PointcutMatcher;
import org.pelnolor.apm.agent.exception.PointcutSyntaxException;
import org.pelnolor.apm.agent.instrument.aspect.matcher.ExpressionMatcher;

/**
 * 基于表达式文本的切点配置.
 *
 * @see ExpressionMatcher#create(String) 用于解析字符串的方法
 */
public class SimpleExpression
        implements ClassRule {
    
    protected String text;
    
    protected PointcutMatcher parsed;
    
    public SimpleExpression(String text)
            throws PointcutSyntaxException {
        this.text = text;
        // Parsing is eager: a syntax error is thrown from the constructor, and no instance
        // results.
        this.parsed = ExpressionMatcher.create(text);
    }
    
    public String getName() {
        return text;
    }
    
    public PointcutMatcher getMatcher() {
        return parsed;
    }
    
    public int hashCode() {
        return text.hashCode();
    }
    
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof SimpleExpression) {
            SimpleExpression other = (SimpleExpression) o;
            return text.equals(other.text);
        }
        return false;
    }
    
    public String toString() {
        return text;
    }
    
}
