/*
 * Thin wrapper around a log4j2 Logger named after the given class. Each level's call is forwarded
 * unchanged, and three debug helpers cover before, after and after-throwing advice. Format methods
 * fill {} placeholders from the arguments in order, so warn('{} of {}', 3, 5) logs '3 of 5'.
 */
package org.pelnolor.apm.agent.logging;

import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.LogManager;
import org.pelnolor.apm.agent.deps.org.apache.logging.log4j.Logger;

@SuppressWarnings("rawtypes")
public class AgentLogger {


    private final Logger logger;

    public AgentLogger(Class clazz) {
        logger = LogManager.getLogger(clazz);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    public void warn(String format, Object... objects) {
        logger.warn(format, objects);
    }

    public void info(Object message) {
        // The explicit null second argument means no throwable is attached.
        logger.info(message, null);
    }

    public void info(String format, Object... objects) {
        logger.info(format, objects);
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(String message, Throwable throwable) {
        logger.debug(message, throwable);
    }

    public void debug(String format, Object... objects) {
        logger.debug(format, objects);
    }

    public void trace(Object message) {
        logger.trace(message);
    }


    public void logBeforeAdvice(String className, JoinPoint joinPoint, String resolve) {
        // joinPoint.resolve runs before log4j checks the level, so its cost is paid even when
        // debug output is off; the same holds for the two helpers below.
        logger.debug("Call Before Advice [{}] with {}", className, joinPoint.resolve(resolve));
    }

    public void logAfterAdvice(String className, JoinPoint joinPoint, String resolve) {
        logger.debug("Call After Advice [{}] with {}", className, joinPoint.resolve(resolve));
    }

    public void logAfterThrowing(String className, JoinPoint joinPoint, String resolve) {
        logger.debug("Call AfterThrowing Advice [{}] with {}", className, joinPoint.resolve(resolve));
    }
}
