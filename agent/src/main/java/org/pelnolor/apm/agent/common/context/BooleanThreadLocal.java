/*
 * Per-thread Boolean that reads Boolean.FALSE on each thread until it is set, and again after
 * remove().
 */
package org.pelnolor.apm.agent.common.context;

final class BooleanThreadLocal extends ThreadLocal
{

    protected Boolean createDefault()
    {
        return Boolean.FALSE;
    }

    @Override
    public void remove()
    {
        super.remove();
    }

    @Override
    protected Object initialValue()
    {
        return createDefault();
    }

}
