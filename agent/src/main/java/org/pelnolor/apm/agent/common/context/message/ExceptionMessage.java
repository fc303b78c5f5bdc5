/*
 * Empty interface for messages; it declares no methods.
 */
package org.pelnolor.apm.agent.common.context.message;

public interface ExceptionMessage {
}
