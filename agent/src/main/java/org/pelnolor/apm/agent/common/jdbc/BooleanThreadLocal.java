/*
 * Gives each thread a Boolean flag that reads FALSE until set.
 */
package org.pelnolor.apm.agent.common.jdbc;

final class BooleanThreadLocal extends ThreadLocal {
    BooleanThreadLocal() {
    }

    protected Boolean defaultValue() {
        return Boolean.FALSE;
    }

    @Override
    protected Object initialValue() {
        return this.defaultValue();
    }
}
