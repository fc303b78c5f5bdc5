package org.pelnolor.apm.agent.api;

/**
 * Advice run before the method body, despite its name.
 */
public interface ExceptionAdvice extends Advice {

    void onException(JoinPoint jp);
}
