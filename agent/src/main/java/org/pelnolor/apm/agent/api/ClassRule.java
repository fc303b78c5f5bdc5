package org.pelnolor.apm.agent.api;

/**
 * A pointcut's name and matcher.
 */
public interface ClassRule {

    String getName();

    PointcutMatcher getMatcher();
}
