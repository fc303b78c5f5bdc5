/*
 * Deprecated exception advice. When a current Transaction exists, it takes the joined object as a
 * Throwable and logs a warning if that object is null or is not an Exception; it records nothing
 * else.
 */
package org.pelnolor.apm.extension.plugin.advice.exception;

import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.ExceptionType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@Deprecated
public class ExceptionLogger implements ExceptionAdvice, ExceptionType {
    private static final AgentLogger logger = LoggerFactory.getLogger(ExceptionLogger.class);

    /**
     * Requests the joined object, which onException reads with getThat.
     */
    private final SpanFlags flags = new SpanFlags().withThat();

    @Override
    public void onException(JoinPoint jointPoint) {
        if (Transaction.getCurrent() == null) return;
        Throwable exception = (Throwable) jointPoint.getThat();

        // An Error or another Throwable that is not an Exception takes the same warning path as
        // null.
        if (exception == null || !(exception instanceof Exception)) {
            logger.warn("jointpoint this object is null or return throwable");
            return;
        }
    }

    @Override
    public SpanFlags getFlags() {
        return flags;
    }
}
