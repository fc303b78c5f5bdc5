/*
 * Serializable snapshot of one garbage collector's MXBean values, taken once in the constructor
 * and never refreshed. GarbageCollectorMessage keys these objects by name.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.GarbageCollectorMXBean;

public class GarbageCollectorInfo implements Serializable{

    private static final long serialVersionUID = -6760236635475436643L;
    private String name;
    /**
     * The constructor leaves this null; only setObjectName fills it.
     */
    private String objectName;
    private String[] memoryPoolNames;
    private boolean valid;
    private long collectionCount;
    private long collectionTime;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getObjectName() {
        return objectName;
    }
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
    public String[] getMemoryPoolNames() {
        return memoryPoolNames;
    }
    public void setMemoryPoolNames(String[] memoryPoolNames) {
        this.memoryPoolNames = memoryPoolNames;
    }
    public boolean isValid() {
        return valid;
    }
    public void setValid(boolean valid) {
        this.valid = valid;
    }
    public long getCollectionCount() {
        return collectionCount;
    }
    public void setCollectionCount(long collectionCount) {
        this.collectionCount = collectionCount;
    }
    public long getCollectionTime() {
        return collectionTime;
    }
    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }
    public GarbageCollectorInfo(GarbageCollectorMXBean garbageCollectorMXBean) {
        // A null bean keeps the defaults: null names, valid false and both counters 0.
        if (garbageCollectorMXBean != null) {
            this.name = garbageCollectorMXBean.getName();
            this.memoryPoolNames = garbageCollectorMXBean.getMemoryPoolNames();
            this.valid = garbageCollectorMXBean.isValid();
            // Both values are totals since the JVM started: the count is in collections and the
            // time is in milliseconds. The MXBean reports -1 when a value is undefined.
            this.collectionCount = garbageCollectorMXBean.getCollectionCount();
            this.collectionTime = garbageCollectorMXBean.getCollectionTime();
        }
    }
    
}
