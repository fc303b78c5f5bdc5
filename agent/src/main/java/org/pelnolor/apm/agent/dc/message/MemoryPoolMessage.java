/*
 * Maps each memory pool's name to a MemoryUsageInfo copy of that pool's current usage.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.MemoryPoolMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryPoolMessage implements Serializable {
    private static final long serialVersionUID = 8089958982920048879L;
    private Map memoryUsages;
    public MemoryPoolMessage(List poolMBeans) {
        // A null list leaves memoryUsages null rather than empty.
        if (poolMBeans != null) {
            Iterator iYoungMBean = poolMBeans.iterator();
            memoryUsages = new HashMap();
            while (iYoungMBean.hasNext()) {
                MemoryPoolMXBean memoryPoolMXBean = (MemoryPoolMXBean) iYoungMBean.next();
                // Whitespace is removed from the key, so a pool named "Eden Space" becomes
                // "EdenSpace"; names that differ only in spaces collide and the later pool wins.
                // An invalid pool's getUsage returns null, which MemoryUsageInfo turns into zeros.
                memoryUsages
                        .put(memoryPoolMXBean.getName().replaceAll("\\s", ""),
                                new MemoryUsageInfo(memoryPoolMXBean.getUsage()));
            }
        }
    }
    public Map getMemoryUsages() {
        return memoryUsages;
    }
    
    public void setMemoryUsages(Map memoryUsages) {
        this.memoryUsages = memoryUsages;
    }
    @Override
        public String toString() {
            return "ZeromqMemoryPoolMessage : "
                    + memoryUsages.toString();
        }
    
    
}
