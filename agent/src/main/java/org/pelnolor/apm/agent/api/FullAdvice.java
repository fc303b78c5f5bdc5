package org.pelnolor.apm.agent.api;

/**
 * Advice with both callbacks. Only full advices can be nested.
 */
public interface FullAdvice extends ExceptionAdvice, ExitAdvice {
}
