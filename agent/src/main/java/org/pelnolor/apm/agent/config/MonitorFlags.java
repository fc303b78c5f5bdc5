/*
 * Holds the agent's monitoring switches in static fields: one int bit mask, a list of
 * exception-package prefixes and a threshold. refreshFlags rebuilds the mask from AgentConfig and
 * setFlags overwrites it directly. isExceptionPackage and callers of getFlags test bits against
 * the mask.
 */
package org.pelnolor.apm.agent.config;

/**
 * Bit values: DB 1, TRACE 2, ENDPOINT 4, CUSTOM_ENDPOINT 8, EXCEPTION_PACKAGE 16, THREADPOOL 64,
 * BUSINESS 128, JS 256, LOGAPPEND 512.
 */
public final class MonitorFlags {
    public static final int DB_ENABLED = 1;
    public final static int TRACE_ENABLED = DB_ENABLED << 1;
    public final static int ENDPOINT_ENABLED = TRACE_ENABLED << 1;
    public final static int CUSTOM_ENDPOINT_ENABLED = ENDPOINT_ENABLED << 1;
    public final static int EXCEPTION_PACKAGE_ENABLED = CUSTOM_ENDPOINT_ENABLED << 1;
    /**
     * Shifted by two, so no constant here takes the value 32.
     */
    public final static int THREADPOOL_ENABLED = EXCEPTION_PACKAGE_ENABLED << 2;
    public final static int BUSINESS_ENABLED = THREADPOOL_ENABLED << 1;
    public final static int JS_ENABLED = BUSINESS_ENABLED << 1;
    public final static int LOGAPPEND_ENABLED = JS_ENABLED<<1;
    private static String[] packagePrefixes = null;

    /**
     * Read and written only through the accessors; nothing in this class compares against it.
     */
    private static int threshold = 5;

    /**
     * The default, 463, sets every bit except EXCEPTION_PACKAGE and LOGAPPEND. It holds until
     * refreshFlags or setFlags runs.
     */
    private static int flags = DB_ENABLED | TRACE_ENABLED | ENDPOINT_ENABLED | CUSTOM_ENDPOINT_ENABLED
            | THREADPOOL_ENABLED | BUSINESS_ENABLED | JS_ENABLED;

    public static void refreshFlags() {
        flags = computeFlags();
    }

    public static boolean isExceptionPackage(String className) {
        if (packagePrefixes == null || packagePrefixes.length == 0) {
            return false;
        }
        for (String pkg : packagePrefixes) {
            // True only when the class name starts with one of the prefixes and the
            // EXCEPTION_PACKAGE bit is set. For example, with the prefix "com.a.", the class
            // "com.a.B" qualifies.
            if (className.startsWith(pkg)) {
                return (flags & EXCEPTION_PACKAGE_ENABLED) > 0;
            }
        }
        return false;
    }

    public static void setPackagePrefixes(String[] packages) {
        packagePrefixes = packages;
    }

    public static int getFlags() {
        return flags;
    }

    public static void setFlags(int flags) {
        MonitorFlags.flags = flags;
    }

    public static int getThreshold() {
        return threshold;
    }

    public static void setThreshold(int threshold) {
        MonitorFlags.threshold = threshold;
    }

    private static int computeFlags() {
        // Starts from zero, so any feature AgentConfig reports as disabled is cleared. With only
        // trace and db enabled, the result is 3.
        int flag = 0;
        if (AgentConfig.isLogAppendEnabled()) {
            flag |= LOGAPPEND_ENABLED;
        }
        if (AgentConfig.isJsEnabled()) {
            flag |= JS_ENABLED;
        }
        if (AgentConfig.isBusinessEnabled()) {
            flag |= BUSINESS_ENABLED;
        }
        if (AgentConfig.isThreadpoolEnabled()) {
            flag |= THREADPOOL_ENABLED;
        }
        if (AgentConfig.isExceptionPackageEnabled()) {
            flag |= EXCEPTION_PACKAGE_ENABLED;
        }
        if (AgentConfig.isCustomEndpointEnabled()) {
            flag |= CUSTOM_ENDPOINT_ENABLED;
        }
        if (AgentConfig.isEndpointEnabled()) {
            flag |= ENDPOINT_ENABLED;
        }
        if (AgentConfig.isTraceEnabled()) {
            flag |= TRACE_ENABLED;
        }
        if (AgentConfig.isDbEnabled()) {
            flag |= DB_ENABLED;
        }
        return flag;
    }

    public static String describeFlags() {
        StringBuilder sb = new StringBuilder(512);
        // The number shown is the current mask, but each line reads AgentConfig afresh. After
        // setFlags, or before refreshFlags, the two can disagree.
        sb.append("MonitFlag is ").append(flags).append("  which means:").append("\n[logappend_enable]: ")
                .append(AgentConfig.isLogAppendEnabled())
                .append("\n[js_enable]: ").append(AgentConfig.isJsEnabled())
                .append("\n[threadpool_enable]: ").append(AgentConfig.isThreadpoolEnabled())
                .append("\n[exception_package_enable]: ").append(AgentConfig.isExceptionPackageEnabled())
                .append("\n[custom_endpoint_enable]: ").append(AgentConfig.isCustomEndpointEnabled())
                .append("\n[endpoint_enable]: ").append(AgentConfig.isEndpointEnabled())
                .append("\n[trace_enable]: ").append(AgentConfig.isTraceEnabled())
                .append("\n[db_enable]: ").append(AgentConfig.isDbEnabled());
        return sb.toString();
    }

}
