package org.pelnolor.apm.agent.api;

/**
 * One per woven method, called by the generated code. getJoinPoint returns null when no advice is
 * active for the call; otherwise the has methods tell which values to set on the join point.
 */
public interface Interceptor {

    JoinPoint getJoinPoint();

    void before(JoinPoint jp);

    void after(JoinPoint jp);

    void afterThrowing(JoinPoint jp);

    boolean hasAdvices();

    boolean hasBeforeAdvice();

    boolean hasAfterAdvice();

    boolean hasAfterThrowingAdvice();

    boolean hasThat();

    boolean hasArgs();

    boolean hasArg();

    boolean hasArg0();

    boolean hasArg1();

    boolean hasArg2();

    boolean hasException();

    boolean hasReturnObject();
}
