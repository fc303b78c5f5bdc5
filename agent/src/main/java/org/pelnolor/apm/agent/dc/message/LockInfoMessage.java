/*
 * Serializable copy of a lock's class name and identity hash code; a null LockInfo leaves null and
 * 0.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.LockInfo;

public class LockInfoMessage implements Serializable {
    private static final long serialVersionUID = -3077569435347465052L;
    private String className;
    /**
     * Tells apart lock objects of the same class, since it is the identity hash code of the lock
     * object.
     */
    private int identityHashCode;

    public LockInfoMessage(LockInfo lockInfo) {
        if (lockInfo != null) {
            this.className = lockInfo.getClassName();
            this.identityHashCode = lockInfo.getIdentityHashCode();
        }
    }
    
    public String getClassName() {
        return className;
    }
    public int getIdentityHashCode() {
        return identityHashCode;
    }
}
