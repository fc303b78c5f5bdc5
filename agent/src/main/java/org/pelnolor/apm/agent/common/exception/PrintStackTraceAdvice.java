/*
 * Captures exceptions into the current transaction when printStackTrace(PrintStream) or
 * printStackTrace(PrintWriter) is called on an Exception. The steps match ExceptionMessageAdvice:
 * fetch the stack trace with a J9 reflective fallback, skip if the filter is on and it repeats the
 * last recorded exception, skip if ExceptionLimiter says its type is over the per-thread limit,
 * then store a truncated copy. Only the throwable is taken from the join point. The message
 * therefore comes from calling getMessage on it directly. Records from both advices share the
 * transaction's list and the limiter's counts.
 */
package org.pelnolor.apm.agent.common.exception;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.EnterAdvice;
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
        matchMethods = "printStackTrace",
        matchParams = {"(java.io.PrintStream)", "(java.io.PrintWriter)"},
        type = ApplicationType.APM)
public class PrintStackTraceAdvice implements EnterAdvice, ExceptionType {

    private static final AgentLogger LOGGER = LoggerFactory.getLogger(PrintStackTraceAdvice.class);
    private final SpanFlags adviceConfig;

    public PrintStackTraceAdvice() {
        // Only the throwable is requested; there is no return value to read for printStackTrace.
        adviceConfig = new SpanFlags().withThat();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        Transaction transaction = Transaction.getCurrent();
        if(transaction == null){
            return;
        }

        Throwable throwableObj = (Throwable) joinPoint.getThat();
        // Non-Exception throwables such as Errors are ignored.
        if (throwableObj == null || !(throwableObj instanceof Exception)) {
            return;
        }

        StackTraceElement[] stackTrace = throwableObj.getStackTrace();
        // A null trace on J9 is retried through J9VMInternals.getStackTrace(Throwable, boolean) by
        // reflection; success is logged, and failure is logged while stackTrace stays null.
        if (stackTrace == null && AgentConfig.isJ9()) {
            try {
                LOGGER.info("Call J9VMInternals.getStackTrace.");
                Class<?> classObj = Class.forName("java.lang.J9VMInternals");
                Method method = classObj.getDeclaredMethod("getStackTrace", Throwable.class, boolean.class);
                method.setAccessible(true);
                stackTrace = (StackTraceElement[]) method.invoke(null, throwableObj, true);
                if(stackTrace != null){
                    LOGGER.info("Call J9VMInternals.getStackTrace success.");
                }
            } catch (Exception e) {
                LOGGER.error("Call J9VMInternals.getStackTrace failed.", e);
            }
        }

        // Last index in the transaction's exception list; -1 for an empty list makes the previous
        // entry null below.
        int size = transaction.getSimpleExceptions().size() - 1;

        // A zero-length trace is treated like a null one: it is logged and nothing is recorded.
        if(stackTrace == null || stackTrace.length <= 0) {
            LOGGER.error(throwableObj.getClass().getName() + ".getStackTrace is null.");
        } else{
            // The class name is the key for both the duplicate check and the per-thread count.
            String exceptionType = throwableObj.getClass().getName();
            // 若类名相同就不在记录当前异常
            ExceptionDetail exception = size >= 0 ? (ExceptionDetail) transaction.getSimpleExceptions().get(size) : null;
            // With filtering on, an exception whose class and top frame class and line match the
            // last entry is skipped before it is counted by the limiter.
            if(AgentConfig.isExceptionFilter()){
                if(exception != null && exceptionType.equals(exception.getExceptionType())
                        && StackTraceComparator.isSameTop(exception.getStackTraceElement(), stackTrace)){
                    return;
                }
            }
            // 同类异常数量超出上限时丢弃
            if(ExceptionLimiter.isOverLimit(exceptionType)){
                // The count is kept per thread per class name and only reset by
                // ExceptionLimiter.clear().
                LOGGER.warn("drop message because of exception overlimit");
                return;
            }

            ExceptionDetail exceptionDetail = new ExceptionDetail();
            exceptionDetail.setExceptionType(exceptionType);
            // Copies at most the threshold's number of top frames: threshold 50 keeps 50 of 80
            // frames, and keeps all of a 30-frame trace.
            exceptionDetail.setStackTraceElement(
                    Arrays.copyOfRange(stackTrace, 0,
                            stackTrace.length - MonitorFlags.getThreshold() > 0
                                    ? MonitorFlags.getThreshold()
                                    : stackTrace.length));
            transaction.addSimpleException(exceptionDetail);

            // The message is set on the detail after it has been added, with getMessage on the
            // same throwable.
            exceptionDetail.setMessage(throwableObj.getMessage());
        }
    }

    @Override
    public SpanFlags getFlags() {
        return adviceConfig;
    }
}
