/*
 * Per-thread list of strings reached through static methods; each thread sees only its own list,
 * created empty on first use.
 */
package org.pelnolor.apm.agent.common.context;

import java.util.List;

public class ThreadStringList 
{
	private static ThreadLocal holder = new StringListThreadLocal();

    private ThreadStringList()
    {
    }
    
    public static List getList(){
    	
    	return ((StringListHolder)holder.get()).list;
    }
    
    public static void addString(String str){
    	
    	((StringListHolder)holder.get()).list.add(str);
    }
    
    /**
     * Drops the thread's list so that the next call starts a new one.
     */
    public static void clear(){
    	
    	holder.remove();
    }
}
