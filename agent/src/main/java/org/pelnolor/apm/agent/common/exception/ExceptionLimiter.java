package org.pelnolor.apm.agent.common.exception;

import java.util.Map;

import org.pelnolor.apm.agent.config.AgentConfig;

public class ExceptionLimiter {
    /**
     * Per-thread map from exception class name to how many times it has been seen.
     */
    private static ThreadLocal countsByName = new CountMapThreadLocal();

    // 每个线程可接受同类异常的最大值
    private static Integer maxCount = AgentConfig.getExceptionLimit();

    /**
     * Drops this thread's counts, so every type starts again from zero.
     */
    public static void clear() {
        countsByName.remove();
    }

    /**
     * Returns true once exceptionType has reached maxCount on this thread; otherwise it counts this
     * call. With maxCount 3, calls one to three return false and the fourth returns true.
     */
    public static boolean isOverLimit(String exceptionType) {
        if (((Map<String, Integer>)countsByName.get()).containsKey(exceptionType)) {
            Integer i = ((Map<String, Integer>)countsByName.get()).get(exceptionType);
            if (i >= maxCount) {
                return true;
            }
            ((Map<String, Integer>) countsByName.get()).put(exceptionType, i + 1);
        } else {
            ((Map<String, Integer>) countsByName.get()).put(exceptionType, 1);
        }
        return false;
    }
}
