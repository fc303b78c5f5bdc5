/*
 * Per-thread holder giving each thread a new empty StringListHolder on first get and again after
 * remove().
 */
package org.pelnolor.apm.agent.common.context;

final class StringListThreadLocal extends ThreadLocal
{

    protected StringListHolder createInstance()
    {
        return new StringListHolder();
    }

    @Override
    public void remove()
    {
        super.remove();
    }

    @Override
    protected Object initialValue()
    {
        return createInstance();
    }


}
