package org.pelnolor.apm.agent.api;

/**
 * Advice run after the method returns, and also on a throw when the entry is around.
 */
public interface ExitAdvice extends Advice {

    void onExit(JoinPoint jp);
}
