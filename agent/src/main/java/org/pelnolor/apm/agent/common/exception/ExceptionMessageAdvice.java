/*
 * Captures exceptions into the current transaction when code reads an Exception's message, by
 * hooking the exit of Throwable.getMessage(). Only Exception instances with a non-null message and
 * a non-empty stack trace are recorded. A candidate is dropped if the exception filter is on and
 * it matches the transaction's last recorded exception, or if ExceptionLimiter says its type is
 * over the per-thread limit. PrintStackTraceAdvice applies the same checks to the same list and
 * the same limiter counts, so the two advices deduplicate against each other.
 */
package org.pelnolor.apm.agent.common.exception;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.ExceptionType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.message.ExceptionDetail;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.MonitorFlags;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "java.lang.Throwable",
        matchMethods = "getMessage",
        matchParams = "()",
        type = ApplicationType.APM)
public class ExceptionMessageAdvice implements ExitAdvice, ExceptionType {

    private static final AgentLogger LOGGER = LoggerFactory.getLogger(ExceptionMessageAdvice.class);
    private final SpanFlags adviceConfig;

    public ExceptionMessageAdvice() {
        // The throwable itself and getMessage's return value are both needed, so both are
        // requested from the join point.
        adviceConfig = new SpanFlags().withThat().withReturnObject();
    }

    @Override
    public void onExit(JoinPoint exitPoint) {
        Transaction transaction = Transaction.getCurrent();
        if (transaction == null) {
            return;
        }

        Throwable throwableObj = (Throwable) exitPoint.getThat();
        // Errors and other non-Exception throwables are ignored, as are calls outside a
        // transaction.
        if (throwableObj == null || !(throwableObj instanceof Exception)) {
            return;
        }
        // A null message means nothing worth recording, so the stack trace is not even fetched.
        if (exitPoint.getReturnObject() == null) {
            return;
        }
        int size;
        StackTraceElement[] stackTrace = throwableObj.getStackTrace();
        // On J9 a null stack trace is retried through the internal
        // J9VMInternals.getStackTrace(Throwable, boolean) by reflection; any failure is only
        // logged and stackTrace stays null.
        if (stackTrace == null && AgentConfig.isJ9()) {
            try {
                LOGGER.info("Call J9VMInternals.getStackTrace.");
                Class classObj = Class.forName("java.lang.J9VMInternals");
                Method method = classObj.getDeclaredMethod("getStackTrace", Throwable.class, boolean.class);
                method.setAccessible(true);
                stackTrace = (StackTraceElement[]) method.invoke(null, throwableObj, true);
            } catch (Exception e) {
                LOGGER.error("Call J9VMInternals.getStackTrace failed.", e);
            }
        }
        // Index of the last recorded exception, or -1 when the list is empty, in which case no
        // previous entry is compared.
        size = transaction.getSimpleExceptions().size() - 1;
        if (stackTrace != null && stackTrace.length > 0) {
            ExceptionDetail exception;

            // 若类名相同就不在记录当前异常
            exception = size >= 0 ? (ExceptionDetail) transaction.getSimpleExceptions().get(size) : null;
            // The class name is the key both for the duplicate check and for the per-thread
            // limiter count.
            String exceptionType = throwableObj.getClass().getName();
            // A duplicate is the same class as the last entry with the same top frame class and
            // line; it returns before the limiter, so duplicates do not use up the limit.
            if(AgentConfig.isExceptionFilter()){
                if(exception != null && exceptionType.equals(exception.getExceptionType())
                        && StackTraceComparator.isSameTop(exception.getStackTraceElement(), stackTrace)){
                    return;
                }
            }
            // 同类异常数量超出上限时丢弃
            if(ExceptionLimiter.isOverLimit(exceptionType)){
                // Once the limit is reached for this type on this thread, every later one is
                // dropped until ExceptionLimiter.clear() runs.
                LOGGER.warn("drop message because of exception overlimit");
                return;
            }

            ExceptionDetail exceptionDetail = new ExceptionDetail();
            exceptionDetail.setMessage((String) exitPoint.getReturnObject());
            exceptionDetail.setExceptionType(exceptionType);
            // Keeps at most the threshold's number of top frames: with threshold 50, a trace of 80
            // keeps 50, one of 30 or 50 keeps all of it.
            exceptionDetail.setStackTraceElement(
                    Arrays.copyOfRange(stackTrace, 0,
                            stackTrace.length - MonitorFlags.getThreshold() > 0
                                    ? MonitorFlags.getThreshold()
                                    : stackTrace.length));
            transaction.addSimpleException(exceptionDetail);
        } else {
            // Reached when the trace is still null or has no frames, even after the J9 fallback.
            LOGGER.error(throwableObj.getClass().getName() + ".getStackTrace is null.");
        }
    }

    @Override
    public SpanFlags getFlags() {
        return adviceConfig;
    }
}
