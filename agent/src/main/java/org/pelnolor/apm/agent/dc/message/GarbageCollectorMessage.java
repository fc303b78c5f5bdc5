/*
 * Collects a GarbageCollectorInfo for each GarbageCollectorMXBean in the given list into a map
 * keyed by collector name.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.GarbageCollectorMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GarbageCollectorMessage implements Serializable{
    
    private static final long serialVersionUID = -2593440783063898283L;
    
    private Map garbageCollectors;

    public GarbageCollectorMessage(List gcMBeans) {
        // A null list leaves garbageCollectors null rather than empty.
        if (gcMBeans != null) {
            garbageCollectors = new HashMap();
            GarbageCollectorInfo gcInfo;
            // The put sits in the loop's update clause, so it runs after the body has built gcInfo
            // for that bean. If two collectors share a name, only the later one is kept.
            for (Iterator it = gcMBeans.iterator(); it.hasNext(); garbageCollectors.put(gcInfo
                    .getName(), gcInfo)) {
                GarbageCollectorMXBean gcMBean = (GarbageCollectorMXBean) it.next();
                gcInfo = new GarbageCollectorInfo(gcMBean);
            }
        }
    }
    public Map getGarbageCollectors() {
        return garbageCollectors;
    }
    
    public void setGarbageCollectors(Map garbageCollectors) {
        this.garbageCollectors = garbageCollectors;
    }
    
    @Override
    public String toString() {
        return "ZeromqGarbageCollectorMessage : "
                + garbageCollectors.toString();
    }

    
    
    
    
}
