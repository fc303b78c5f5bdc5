/*
 * Passes the caller's tracing context to a task handed to ThreadPoolExecutor.execute, though the
 * pointcut is disabled. When a Trace is current, onException stores that Trace and the current
 * Transaction as a list in the task's public tempLocal field, and registers the task in
 * pendingRunnables. RunnableContextRestorer removes the task from that list and reads tempLocal on
 * the worker thread, so the list order and the field name must agree in both classes.
 */
package org.pelnolor.apm.extension.threadlocal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.ThreadPoolType;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.impl.ThreadLocalTraceStore;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(
        matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "java.util.concurrent.ThreadPoolExecutor",
        matchMethods = "execute",
        matchParams = "(java.lang.Runnable)",
        disable = true)
public class ExecutorContextCapture implements ExceptionAdvice, ThreadPoolType {
    /**
     * Reused while tasks are instances of its declaring class; volatile so that other threads see
     * the cached value.
     */
    private static volatile Field tempLocalField = null;
    /**
     * Guarded by locking the list itself, here and in RunnableContextRestorer.
     */
    public static List pendingRunnables = new ArrayList();
    private final SpanFlags config = new SpanFlags().withArg0();

    @Override
    @SuppressWarnings("unchecked")
    public void onException(JoinPoint point) {
        Runnable runnable = (Runnable) point.getArg0();

        try {
            Trace parentTrace;
            if ((parentTrace = ThreadLocalTraceStore.getCurrentTrace()) == null) {
                return;
            }

            // Index 0 must be the Trace and index 1 the Transaction; the restorer skips the task
            // when the Transaction is null.
            List context = new ArrayList();
            context.add(parentTrace);
            context.add(Transaction.getCurrent());

            synchronized (pendingRunnables) {
                pendingRunnables.add(runnable);
            }

            Field field = tempLocalField;
            // A field cached from another task class is looked up again on this task's class.
            if (null == field || !field.getDeclaringClass().isInstance(runnable)) {
                field = runnable.getClass().getField("tempLocal");
                field.setAccessible(true);
                tempLocalField = field;
            }

            field.set(runnable, context);
        } catch (Exception ignored) {

        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
