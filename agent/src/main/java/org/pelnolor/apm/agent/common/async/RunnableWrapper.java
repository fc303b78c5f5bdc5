/*
 * Carries trace context from the thread that submits a task to the thread that runs it. The
 * constructor captures the submitter's current Transaction and Trace. run then calls setUpTrace,
 * the wrapped task and tearDownTrace in that order, with tearDownTrace in a finally block so
 * per-thread state is cleared even when the task throws. For an unsampled trace only a url record
 * message is built, and it is sent on teardown. For a sampled one, a child trace and a new
 * Transaction are started on the worker thread and finished afterwards.
 */
package org.pelnolor.apm.agent.common.async;

import java.util.HashMap;
import java.util.Map;

import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.common.context.message.AsyncMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.dc.SenderFactory;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.DataTypeNames;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

public class RunnableWrapper implements Runnable {

    private static final AgentLogger logger = LoggerFactory.getLogger(RunnableWrapper.class);

    /**
     * Shared tracer whose trace store is thread-local, so startChildTrace and clear act on
     * whichever thread calls them.
     */
    private static final Tracer tracerHolder = TracerFactory.getTracer();

    private Runnable runnable;

    private Transaction currentTransaction;

    private Transaction startedTransaction;

    private Link message; // 方法标记的消息体

    private Trace trace;

    /**
     * Set only once setUpTrace gets past the sampler check; tearDownTrace does nothing while it is
     * false and resets it afterwards.
     */
    private  boolean started = false;

    public RunnableWrapper(Runnable runnable) {
        this.runnable = runnable;

        // Both values are read here, on the submitting thread, because the worker thread has its
        // own thread-local state.
        this.currentTransaction = Transaction.getCurrent();
        this.trace = TracerFactory.getTracer().currentTrace();

        if (AgentConfig.isDebugLogEnabled()) {
            // Debug aid: for tasks whose class name contains "dubbo" and that were submitted
            // inside a transaction, logs the submitting thread and a Throwable so the submit call
            // stack appears in the log.
            if (runnable.getClass().getName().indexOf("dubbo")>-1 && currentTransaction!=null) {
                logger.debug("thread {} submmit task----{}", Thread.currentThread().getName(), runnable);
                logger.debug("async debug-----",new Throwable());
            }
        }
    }

    public void setUpTrace() {
        Sampler sampler = trace.getSampler();

        if (sampler == null) {
            logger.warn("Sampler is null.");
            return;
        }

        this.started = true;

        //本次采样率 = false, 只上传urlRecordMessage
        if (!trace.isSampled()) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("The sampler of this trace is false. need to send urlRecordMessage, sampleRate: {}",trace.getSampler().getHeaderValue());
            }

            // Unsampled: only the transaction's agent, service and operation name are kept, to be
            // sent as a url record in tearDownTrace.
            message = new AsyncMessage(MessageType.AsynMessage,
                    currentTransaction.getAgentId(),
                    currentTransaction.getServiceId(),
                    currentTransaction.getOperationName());
        } else {
            // The parent of the captured trace info becomes the child trace's info on this thread
            // and also supplies the new transaction's id and sequence.
            TraceInfo traceInfo = trace.getTraceInfo().getParent();

            // 重新输入
            tracerHolder.startChildTrace(traceInfo,currentTransaction.getAgentId(),sampler);

            // 开启transaction

            this.startedTransaction = Transaction.start(traceInfo.getId(),traceInfo.getSequence(),
                    currentTransaction.getTransactionName(),currentTransaction.getAgentId(),
                    currentTransaction.getServiceId(),currentTransaction.getOperationName());

            message = new TraceMessage(MessageType.AsynMessage,
                    runnable.getClass().getName(), "run","");

            if (AgentConfig.isDebugLogEnabled() && currentTransaction.getOperationName() == null) {
                currentTransaction.reportError();
            }

            // 记录TraceMessage
            ((TraceMessage) message).setAgentId(currentTransaction.getAgentId());
            ((TraceMessage) message).setServiceId(currentTransaction.getServiceId());
            ((TraceMessage) message).setSpanId(traceInfo.getId());
            ((TraceMessage) message).setParentSpanId(traceInfo.getSequence());
            ((TraceMessage) message).setTransactionId(currentTransaction.getTransactionName());
            ((TraceMessage) message).setSampleRate(trace.getSampler().getHeaderValue());
            ((TraceMessage) message).setUrl(currentTransaction.getOperationName());

            // The message goes onto the started transaction, which tearDownTrace finishes.
            startedTransaction.pushMessage(message);
        }


    }

    public void tearDownTrace() {
        if (started) {
            if (message instanceof AsyncMessage) {
                Map map = new HashMap<>();
                map.put("UrlRecordMessage", message.getNext());

                try {
                    SenderFactory.getSender().send(new LogObjectMessage(DataTypeNames.getUrlRecordDataType(), map));
                } catch (Exception e) {
                    logger.error("Send url record message failed.", e);
                }
            } else {
                message.getNext();
                startedTransaction.finish();
            }

            // Removes this worker's thread-local trace; without it a pooled thread would keep the
            // trace, and its next startChildTrace would throw because a trace already exists.
            tracerHolder.clear();

            FlagHolder.getHolder().remove();

            started = false;
        }
    }

    @Override
    public void run() {

        // transaction 为null 时，表示不记录
        if (currentTransaction != null) {
            // A failing setup is logged and the wrapped task still runs.
            try {
                setUpTrace();
            } catch (Exception e) {
                logger.error("Call before failed.", e);
            }
        } else {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("{} transaction is null", this);
            }
        }
        try{
            runnable.run();
        } finally{
            try{
                tearDownTrace();
            } catch (Exception e) {
                logger.error("Call after failed.", e);
            }
        }
    }
}
