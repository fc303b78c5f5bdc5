/*
 * Subtype of ExceptionAdvice, run before the method body; it adds no method.
 */
package org.pelnolor.apm.agent.api;

public interface EnterAdvice extends ExceptionAdvice {
}
