/*
 * Pointcut matcher extended through add, whose returned group may replace the receiver.
 */
package org.pelnolor.apm.agent.instrument.aspect.matcher;

import org.pelnolor.apm.agent.api.PointcutMatcher;

public interface MatcherGroup extends PointcutMatcher {
    MatcherGroup add(String modifiers, String returnType, String className, String methodName, String parameters);
}
