/*
 * Pairs an advice class name with a composite pointcut expression. The expression acts as the
 * matching rule, and the advice class is loaded through AspectLoader only when loadAspect is
 * called.
 */
package org.pelnolor.apm.agent.instrument.aspect.pointcut;

import org.pelnolor.apm.agent.api.AspectDefinition;
import org.pelnolor.apm.agent.api.ClassRule;
import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.instrument.aspect.advice.AspectEntry;
import org.pelnolor.apm.agent.instrument.aspect.advice.AspectLoader;

/**
 * 基于注解定义的拦截器. 
 * <p>
 * 目前只支持根据类来决定加载什么拦截代码, 暂时不支持根据方法来进行区分.
 */
public class AnnotationAspect
        implements AspectDefinition {
    
    private String className;
    
    private CompositeExpression expression;
    
    public AnnotationAspect(String className, CompositeExpression expression) {
        this.className = className;
        this.expression = expression;
    }
    
    /**
     * The composite expression is handed out as the class rule, so its matcher decides which
     * methods get this advice.
     */
    public ClassRule getRule() {
        return expression;
    }
    
    /**
     * Any failure from AspectLoader, checked or unchecked, is rethrown as AgentRuntimeException
     * with the original message and cause.
     */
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
    
}
