/*
 * Combines one or more method patterns into a single rule whose alternatives match with OR. Each
 * addAlternative rebuilds the matcher group and extends a readable description that getName
 * returns.
 */
package org.pelnolor.apm.agent.instrument.aspect.pointcut;

import org.pelnolor.apm.agent.api.ClassRule;
import org.pelnolor.apm.agent.api.PointcutMatcher;
import org.pelnolor.apm.agent.instrument.aspect.matcher.AspectMatcher;
import org.pelnolor.apm.agent.instrument.aspect.matcher.MatcherGroup;

/**
 * 注解上描述的切点组合. 
 */
public class CompositeExpression
        implements ClassRule {
    
    /**
     * Starts as a single AspectMatcher and is replaced by whatever MatcherGroup.add returns for
     * each alternative.
     */
    private MatcherGroup method;
    
    private StringBuilder description;
    
    /**
     * 首先的切点定义
     */
    public CompositeExpression(String modifiers, String returnType, 
            String owner, String name, String params) {
        this.method = new AspectMatcher(modifiers, returnType, owner, name, params);
        // With modifiers "public", return type "void", owner "a.B", name "run" and params "()",
        // the text becomes "public void a.B.run()".
        this.description = new StringBuilder(modifiers)
                .append(' ').append(returnType)
                .append(' ').append(owner)
                .append('.').append(name)
                .append(params);
    }
    
    /**
     * 新增的备选切点. 它和前面的定义匹配结果是"OR"的关系
     */
    public void addAlternative(String modifiers, String returnType,
            String owner, String name, String params) {
        method = method.add(modifiers, returnType, owner, name, params);
        // Alternatives are joined with " || ", for example "public void a.B.run() || * *
        // a.C.stop(..)".
        description
                .append(" || ")
                .append(modifiers)
                .append(' ').append(returnType)
                .append(' ').append(owner)
                .append('.').append(name)
                .append(params);
    }
    
    public String getName() {
        return description.toString();
    }
        
    public PointcutMatcher getMatcher() {
        return method;
    }
    
}
