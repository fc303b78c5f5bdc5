/*
 * Per-thread holder that gives each thread a fresh SelectResultContext on first get and again
 * after remove().
 */
package org.pelnolor.apm.agent.common.context;

final class SelectResultThreadLocal extends ThreadLocal
{

    protected SelectResultContext createInstance()
    {
        return new SelectResultContext();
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
