/*
 * Starts and ends traces at entry points of instrumented code. When the shared tracer has no
 * current trace, a call creates a Trace, chooses a sampler, and links the join point to either an
 * AsyncMessage (unsampled) or a TraceMessage on a new Transaction (sampled). Calls made while a
 * trace is open become EndPointMessages pushed on the current transaction. onExit reads the link
 * back: a finished call sends or finishes the record and clears thread state, and any other call
 * pops its nested message. Subclasses supply the sampler, business context, message objects and
 * argument capture.
 */
package org.pelnolor.apm.agent.common;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.pelnolor.apm.agent.api.EntryType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.FlagHolder;
import org.pelnolor.apm.agent.common.context.MessageFactory;
import org.pelnolor.apm.agent.common.context.message.AsyncMessage;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.sampling.impl.Samplers;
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

public abstract class AbstractEntrySpanAdvice implements FullAdvice, EntryType {

    protected static final Tracer tracer = TracerFactory.getTracer();

    private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    private static final List gcBeans = ManagementFactory.getGarbageCollectorMXBeans();

    /**
     * Number of entry traces started and not yet finished, shared by every subclass and instance.
     * It is raised in startSpanAt, lowered when a finished onExit ends the trace, and reported as
     * the alive-trace count on each new TraceMessage.
     */
    private final static AtomicInteger activeSpanCount = new AtomicInteger();

    private static final AgentLogger logger = LoggerFactory.getLogger(AbstractEntrySpanAdvice.class);

    /**
     * Sampling constants: a random draw of 0..999 divided by 1000 gives a value in [0, 0.999],
     * which is compared with a factor that falls as the flow count grows, weighted by 0.01.
     */
    private final static Integer sampleRange = 1000;

    private final static double  sampleScale = 1000d;

    private final static double loadWeight = 0.01;

    /**
     * Protected and mutable so subclass constructors can add flags to it; each instance builds its
     * own.
     */
    protected final SpanFlags config = new SpanFlags()
        .withSignature();


    /**
     * A flowNo of -1 is passed through to getTraceIdAtDepth.
     */
    public Trace startSpan(JoinPoint point, String operationName, Object context) {
        return startSpanAt(point, operationName, context, -1);
    }

    public Trace startSpanAt(JoinPoint point, String operationName, Object context, int flowNo){

        // 当前不存在Trace，则创建Trace对象
        if (tracer.currentTrace() == null) {
            // point.proceed() runs before the counter and the span. onExit counts down only calls
            // that got a link, so a call left without one is counted down here.
            try {
                point.proceed();
                activeSpanCount.incrementAndGet();
                return createSpan(point, operationName, context, flowNo);

            } catch (Throwable e) {
                logger.error("Entry StandardHostValve trace start fail.", e);
                return null;
            } finally {
                if (point.getLink() == null) {
                    activeSpanCount.decrementAndGet();
                }
            }

        } else {
            // A trace is already open, so this call becomes a nested EndPointMessage on the
            // current transaction, popped again in onExit's unfinished branch, and no Trace is
            // returned.
            Transaction transaction = Transaction.getCurrent();
            if (transaction != null) {
                EndPointMessage message = createSpanMessage(point.getSignature(), context);
                point.setLink(message);
                transaction.pushMessage(message);
            }
            return null;
        }
    }


    /**
     * Starts a new trace for an entry call and sets the join point's link: an AsyncMessage when
     * the trace is not sampled, or a TraceMessage pushed on a fresh transaction when it is.
     * Returns null only when the subclass gives no sampler. If building the message fails, the
     * trace is still returned but its transaction, flag holder and tracer state are torn down.
     */
    private Trace createSpan(JoinPoint point, String operationName, Object context, int flowNo) {

        Sampler sampler = createSampler(context);
        if (sampler == null) {
            logger.warn(" sampler is null ");
            return null;
        }

        Trace trace = null;
        //最近一次flowNo
        String newFlowNo = tracer.getTraceIdAtDepth(flowNo);

        // A child trace is tried only when the subclass opts in and supplies business context;
        // otherwise, or when that context is null, a new root trace is started.
        if (isBusinessSampled()) {
            TraceInfo businessContext = getBusinessContext(context);
            if (businessContext != null) {
                trace = tracer.startChildTrace(businessContext, newFlowNo, sampler);
            }
        }

        if (trace == null) {
            trace = tracer.startTrace(newFlowNo, sampler);
        }

        if (!trace.isSampled()) {
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("The sampler of this trace is false. need to send urlRecordMessage, sampleRate: {}", trace.getSampler().getHeaderValue());
            }
            // Unsampled traces get no transaction; only the span type, flow number and operation
            // name go into an AsyncMessage.
            point.setLink(new AsyncMessage(getSpanType(), newFlowNo, newFlowNo, operationName));
        } else {
            Transaction transaction = MessageFactory.createMessage(trace, newFlowNo, newFlowNo, operationName);
            TraceInfo traceInfo = trace.getTraceInfo();
            if (AgentConfig.isDebugLogEnabled()) {
                logger.debug("Entry:==>TRACE_ID:{}, SPAN_ID:{},PARENT_SPAN_ID:{}", traceInfo.getName(), traceInfo.getId(),
                        traceInfo.getSequence());
            }

            try {
                TraceMessage traceMessage = createEntryMessage(point.getSignature(), context);
                // Start-time figures: CPU and GC times are passed with finish=false and the
                // alive-trace count is taken now; onExit later passes finish=true for the end
                // figures.
                addResourceStats(traceMessage, false);

                traceMessage.setAgentId(transaction.getAgentId());
                traceMessage.setServiceId(transaction.getServiceId());
                traceMessage.setSpanId(transaction.getSpanId());
                traceMessage.setParentSpanId(transaction.getParentSpanId());
                traceMessage.setTransactionId(transaction.getTransactionName());
                traceMessage.setSampleRate(trace.getSampler().getHeaderValue());

                traceMessage.setUrl(operationName);
                // The link is set only if all setters succeed. After an exception the call has no
                // link and onExit returns early, so the trace and its transaction end here.
                point.setLink(traceMessage);
                transaction.pushMessage(traceMessage);
            } catch (Exception ex) {
                logger.error("create trace message error", ex);
                transaction.finish();
                FlagHolder.getHolder().remove();
                tracer.clear();
            }
        }


        return trace;
    }

    /**
     * Adds CPU and GC figures only when APM is enabled, and skips CPU time where the JVM cannot
     * measure per-thread CPU time. Each collector's collection time is added separately, so a JVM
     * with two collectors gives two addGcTime calls.
     */
    private void addResourceStats(TraceMessage traceMessage, boolean finish) {

        if (AgentConfig.isApmEnabled()) {
            if (threadBean.isCurrentThreadCpuTimeSupported())
                traceMessage.addCpuTime(threadBean.getCurrentThreadCpuTime(), finish);
            for (int i = 0; i < gcBeans.size(); i++)
            {
                GarbageCollectorMXBean gc = (GarbageCollectorMXBean)gcBeans.get(i);
                traceMessage.addGcTime(gc.getCollectionTime(), finish);
            }

            if (!finish) {
                traceMessage.setAliveTrace(activeSpanCount.get());
            }
        }


    }

    /**
     * Builds the sampler for a new trace, first bumping the tracer's flow count on every call. A
     * non-null header id yields a sampler built from the header. Otherwise, with the switch on, a
     * random draw decides; with it off, every trace is sampled.
     */
    protected Sampler createSampler(String headerId, String headerValue) {

        TracerFactory.getTracer().incrementFlowCount();

        if (headerId != null) {
            return Samplers
                .createSampler(headerId, headerValue);
        }

        // 如果开关名打开了

        if (AgentConfig.isSwitchOn()) {

            Double result = Math.abs(new Random(System.nanoTime()).nextInt(sampleRange)) / sampleScale;

            // Example: a flow count of 100 gives 1 / (1 + 0.01 × 100) = 0.5, so draws below 0.5
            // (500 of the 1000 values) are sampled and the header value is "0.5"; a count of 0
            // would give 1.0 and sample every draw.
            Double factor = 1 / (1 + loadWeight * TracerFactory.getTracer().getFlowCount());

            if (result < factor) {
                return Samplers.createTrueSampler(String.valueOf(factor));
            } else {
                return Samplers.createFalseSampler(String.valueOf(factor));
            }
        }

        // 开关名未打开
        return Samplers.getTrueSampler();
    }

    protected abstract Sampler createSampler(Object context);

    protected abstract boolean isBusinessSampled();

    protected abstract TraceInfo getBusinessContext(Object context);

    protected abstract MessageType getSpanType();

    protected abstract EndPointMessage createSpanMessage(MethodSignature signature, Object context);

    protected abstract TraceMessage createEntryMessage(MethodSignature signature, Object context);

    protected abstract void addEntryArgs(JoinPoint point, TraceMessage traceMessage);

    protected abstract void addSpanArgs(JoinPoint point, EndPointMessage endPointMessage);

    @Override
    public void onExit(JoinPoint point) {
        Link link = point.getLink();
        if (link == null) {
            return;
        }


        // A finished call ends the whole trace: both branches clear the flag holder and tracer and
        // lower the active count, matching the raise in startSpanAt.
        if (point.isFinished()) {
            if (link instanceof AsyncMessage) {
                Map map = new HashMap<>();
                // The unsampled case sends the link's next value under the key UrlRecordMessage; a
                // send failure is only logged, so the cleanup below still runs.
                map.put("UrlRecordMessage", link.getNext());
                try {
                    SenderFactory.getSender().send(
                            new LogObjectMessage(DataTypeNames.getUrlRecordDataType(), map));
                } catch (Exception e) {
                    logger.error("Send url record message failed.", e);
                }
            } else {
                Transaction transaction = Transaction.getCurrent();
                try {
                    TraceMessage traceMessage = (TraceMessage)link;
                    // End-time figures go on the entry message, then the subclass adds arguments
                    // to link.getNext(); an error in either is logged, and the transaction is
                    // still finished.
                    addResourceStats(traceMessage, true);
                    addEntryArgs(point, (TraceMessage) link.getNext());
                }catch (Exception e)
                {
                    logger.error("addArguments4Entry Error.", e);
                }
                transaction.finish();
            }
            FlagHolder.getHolder().remove();
            tracer.clear();
            activeSpanCount.decrementAndGet();
        } else {
            // A nested call recorded in startSpanAt: the subclass adds arguments, and popMessage
            // then pairs with the pushMessage made there, even if adding arguments threw.
            Transaction transaction = Transaction.getCurrent();
            try {
                addSpanArgs(point, (EndPointMessage)link.getNext());
            }
            catch (Exception e){
                logger.error("addArguments4End Error:", e);
            }
            transaction.popMessage();
        }



    }


    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
