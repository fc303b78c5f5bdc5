/*
 * Another ExceptionAdvice subtype that declares no method of its own.
 */
package org.pelnolor.apm.agent.api;

public interface EntryAdvice extends ExceptionAdvice {
}
