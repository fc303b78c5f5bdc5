package org.pelnolor.apm.agent.api;

/**
 * Base of every advice. getFlags returns the same mutable instance on every call; constructors set
 * the flags by changing that instance.
 */
public interface Advice {

    SpanFlags getFlags();
}
