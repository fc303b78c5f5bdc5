/*
 * Aspect definition read from text: the pointcut string is parsed once into a SimpleExpression
 * when the object is built, and the advice class is loaded on demand. Equality and hash use only
 * the advice class name and the expression text, so two instances built from the same pair count
 * as duplicates in sets.
 */
package org.pelnolor.apm.agent.instrument.aspect.pointcut;

import org.pelnolor.apm.agent.api.AspectDefinition;
import org.pelnolor.apm.agent.api.ClassRule;
import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.exception.PointcutSyntaxException;
import org.pelnolor.apm.agent.instrument.aspect.advice.AspectEntry;
import org.pelnolor.apm.agent.instrument.aspect.advice.AspectLoader;

/**
 * 基于描述文件加载的拦截配置.
 */
public class OfflineAspect
        implements AspectDefinition {
    
    protected ClassRule expression;
    
    protected String className;
    
    public OfflineAspect(String expression, String className)
            throws PointcutSyntaxException {
        // Parsing happens here, so bad syntax fails construction with PointcutSyntaxException
        // instead of failing later at match time.
        this.expression = new SimpleExpression(expression);
        this.className = className;
    }
    
    public ClassRule getRule() {
        return expression;
    }
    
    public AspectEntry loadAspect(ClassLoader classLoader)
            throws AgentRuntimeException {
        try {
            return AspectLoader.loadAspect(classLoader, className);
        } catch (Exception e) {
            throw new AgentRuntimeException(e.getMessage(), e);
        }
    }
    
    public String getClassName() {
        return className;
    }
    
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof OfflineAspect) {
            OfflineAspect other = (OfflineAspect) o;
            return className.equals(other.className)
                    && expression.getName().equals(other.expression.getName());
        }
        return false;
    }
    
    public int hashCode() {
        // Uses the same two strings that equals compares, so equal objects hash alike.
        return className.hashCode() + 31 * expression.getName().hashCode();
    }
    
    public String toString() {
        // For expression "x" and class "a.Advice" this gives "x# a.Advice".
        return expression.getName() + "# " + className;
    }
    
}
