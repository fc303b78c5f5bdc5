package org.pelnolor.apm.extension.threadlocal;

import java.lang.reflect.Field;
import java.util.List;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.api.ThreadPoolType;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.trace.impl.ThreadLocalTraceStore;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Runs around Runnable.run in the worker thread and rebuilds the trace and transaction that
 * ExecutorContextCapture stored on the task. Disabled by default.
 */
@AdvicePointCut(
        matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "java.lang.Runnable+",
        matchMethods = "run",
        matchParams = "()",
        disable = true)
public class RunnableContextRestorer implements FullAdvice, ThreadPoolType {
    private static final AgentLogger LOG = LoggerFactory.getLogger(RunnableContextRestorer.class);
    /**
     * Resolved from a tracked runnable and reused while later ones are instances of its declaring
     * class. It is set without locking, once accessible.
     */
    private static volatile Field tempLocalField = null;
    private final SpanFlags config = new SpanFlags().withSignature().withThat();

    @Override
    @SuppressWarnings("unchecked")
    public void onException(JoinPoint point) {
        Runnable that = (Runnable) point.getThat();
        // Uses the same lock as ExecutorContextCapture's add. Removal means each registration is
        // handled by one run only, and unregistered runnables return here.
        synchronized (ExecutorContextCapture.pendingRunnables) {
            // Only those registered by ExecutorContextCapture are tracked.
            if (!ExecutorContextCapture.pendingRunnables.remove(that)) {
                return;
            }
        }
        // If reach here, should be tracked.
        try {
            Field field = tempLocalField;
            if (null == field || !field.getDeclaringClass().isInstance(that)) {
                // getDeclaredField finds only fields declared on this class itself, not inherited
                // ones.
                field = that.getClass().getDeclaredField("tempLocal");
                field.setAccessible(true);
                tempLocalField = field;
            }

            // Index 0 is the Trace and index 1 the Transaction, in the order
            // ExecutorContextCapture adds them; changing that order breaks both casts.
            List list = (List) field.get(that);
            // If not initialized by ExecutorContextCapture, nothing to do;
            if (null == list || list.size() == 0) {
                return;
            }
            // Get the first context item which is Trace .
            Trace parentTrace = (Trace) list.get(0);
            // Get parentTraceInfo of the first context item which is Trace .
            TraceInfo parentTraceInfo = parentTrace.getTraceInfo().getParent();
            // Get Sampler of the first context item which is Trace .
            Sampler parentSampler = parentTrace.getSampler();
            // Get the second context item which is Transaction .
            Transaction originTransaction = (Transaction) list.get(1);
            // A task submitted without a transaction is not recorded.
            if (null == originTransaction) {
                return;
            }
            // If origin Trace is not sampled, nothing to do: no trace is restored, as onExit would
            // not end it.
            if (!parentTrace.isSampled()) {
                LOG.warn("Original Trace not sampled, return!");
                return;
            }
            // Restore Trace started by ExecutorContextCapture in outer thread.
            TracerFactory.getTracer().startChildTrace(parentTraceInfo, originTransaction.getAgentId(), parentSampler);
            // Restore Transaction started by ExecutorContextCapture in outer thread.
            Transaction.start(
                    parentTraceInfo.getId(),
                    parentTraceInfo.getSequence(),
                    originTransaction.getTransactionName(),
                    originTransaction.getAgentId(),
                    originTransaction.getServiceId(),
                    originTransaction.getOperationName());
            // Get current Trace of the successfully restored Trace in above code.
            Trace currentTrace = ThreadLocalTraceStore.getCurrentTrace();

            // Get current Transaction of the successfully restored Transaction in above code.
            Transaction _transaction = Transaction.getCurrent();
            Object attachment = null;
            MethodSignature _signature;
            if ((_signature = point.getSignature()) == null) {
                LOG.warn("Null MethodSignature");
                return;
            }
            // The fields come from Transaction.getCurrent() read after the start above, not from
            // originTransaction.
            TraceMessage _trMsg = new TraceMessage(
                    MessageType.AsynMessage,
                    _signature.getOwner(),
                    _signature.getName(),
                    _signature.getDescription());
            _trMsg.setAgentId(_transaction.getAgentId());
            _trMsg.setServiceId(_transaction.getServiceId());
            _trMsg.setSpanId(_transaction.getSpanId());
            _trMsg.setParentSpanId(_transaction.getParentSpanId());
            // Get Transaction name(transactionId) of the successfully restored Transaction in above code.
            _trMsg.setTransactionId(_transaction.getTransactionName());
            // Get Sampler of the successfully restored Trace in above code.
            _trMsg.setSampleRate(currentTrace.getSampler().getHeaderValue());
            // onExit acts only when this link is set, and every early return above leaves it
            // unset.
            point.setLink(_trMsg);
            _transaction.pushMessage(_trMsg);
            LOG.info("ThreadLocal transfer successfully!");
        } catch (Exception e) {
            // Exceptions, including a missing tempLocal field or a short context list, are logged
            // and not rethrown into run.
            LOG.error(e);
        }
    }

    @Override
    public void onExit(JoinPoint point) {
        Link link;
        // If no link was set on entry, nothing to do;
        if ((link = point.getLink()) == null) {
            return;
        }
        ((TraceMessage) link).getNext();
        // The trace and the transaction are each ended only if one is still current.
        if (null != ThreadLocalTraceStore.getCurrentTrace()) {
            TracerFactory.getTracer().clear();
        }
        if (null != Transaction.getCurrent()) {
            Transaction.getCurrent().finish();
        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
