package org.pelnolor.apm.agent.api;

/**
 * A span message on the transaction stack.
 */
public interface Link {

    /**
     * Returns this message itself, so callers may cast the result back to its class.
     */
    Link getNext();
}
