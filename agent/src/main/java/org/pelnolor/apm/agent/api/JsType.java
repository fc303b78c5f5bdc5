package org.pelnolor.apm.agent.api;

/**
 * Span-type marker, read only by SpanType.fromAdvice.
 */
public interface JsType {
}
