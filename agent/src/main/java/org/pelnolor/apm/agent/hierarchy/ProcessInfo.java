/*
 * Reports facts about the running JVM from the RuntimeMXBean: process id, start time, runtime name
 * and input arguments. The pid and start time are computed on first use and kept in static fields,
 * where 0 means not yet computed. The pid is parsed from the part of the runtime name before '@',
 * and a random number is used when that fails.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 进程信息
 * pid
 * inputArgument
 */
public final class ProcessInfo {

    private static final AgentLogger LOG = LoggerFactory.getLogger(ProcessInfo.class);

    private static final RuntimeMXBean RUNTIME_MXBEAN = ManagementFactory.getRuntimeMXBean();
    private static long startTimeCache = 0;
    private static int pidCache = 0;
    private static final Random random = new Random();

    private ProcessInfo() {
    }

    /**
     * It's said in {@link java.lang.management.RuntimeMXBean#getName()}
     * Returns the name (pid+"@hostname")representing the running Java virtual machine.
     */
    public static int getPid() {
        // If the computed pid happens to be 0, the cache stays unset and the next call computes a
        // new one.
        if (pidCache == 0) {
            pidCache = parsePid();
        }
        return pidCache;
    }

    /**
     * @return emtry-list if input arguments is null.
     */
    public static List getInputArguments() {
        List inputArguments = RUNTIME_MXBEAN.getInputArguments();

        // The input arguments are not available.
        if (inputArguments == null) return Collections.emptyList();

        return inputArguments;
    }

    private static int parsePid() {
        String vmName = RUNTIME_MXBEAN.getName();
        // Example: "12345@host" gives 12345. A name without '@', or with a non-numeric part before
        // it, falls back to randomPid.
        int index = vmName.indexOf('@');
        if (index == -1) {
            LOG.warn("invalid pid name:" + vmName);
            return randomPid();
        }
        String str = vmName.substring(0, index);

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            // ignore it.
        }

        return randomPid();
    }

    private static int randomPid() {
        int pid = Math.abs(random.nextInt());
        // Math.abs(Integer.MIN_VALUE) is still negative, so only that case becomes -1; every other
        // result lies between 0 and Integer.MAX_VALUE.
        if (pid == Integer.MIN_VALUE) pid = -1;
        return pid;
    }

    /**
     * Return the start time(unit ms) of runtime JVM
     */
    public static long getStartTime() {
        if (startTimeCache == 0) startTimeCache = fetchStartTime();
        return startTimeCache;
    }

    private static long fetchStartTime() {
        try {
            return RUNTIME_MXBEAN.getStartTime();
        } catch (UnsupportedOperationException e) {
            LOG.warn("RuntimeMXBean.getStartTime() unsupported.", e);
        }

        // The fallback is the time of the first call, which then stays cached.
        return System.currentTimeMillis();
    }

    /**
     * Return current runtime name
     */
    public static String getRuntimeName() {
        return RUNTIME_MXBEAN.getName();
    }

}
