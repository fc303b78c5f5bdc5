/*
 * Publishes one static per-thread flag whose value starts false on each thread.
 */
package org.pelnolor.apm.agent.common.context;

public class FlagHolder {

	private static ThreadLocal holder = new BooleanThreadLocal();

    public static ThreadLocal<Boolean> getHolder(){
        return FlagHolder.holder;
    }
}
