/*
 * Per-thread holder that creates a new ThreadStringCache for each thread on first get and again
 * after remove().
 */
package org.pelnolor.apm.agent.common.context;

final class StringCacheThreadLocal extends ThreadLocal
{

    protected ThreadStringCache createInstance()
    {
        return new ThreadStringCache();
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
