/*
 * Treats any JVM whose java.vm.name lacks "J9", or has no such property, as HotSpot.
 */
package org.pelnolor.apm.agent.hierarchy;

public class VmUtil {

    /**
     * 如果是J9虚拟机则返回false，否则返回true
     */
    public static boolean isHotSpot() {
        return !System.getProperty("java.vm.name", "").contains("J9");
    }
}
