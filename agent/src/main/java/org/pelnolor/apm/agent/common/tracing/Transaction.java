/*
 * Holds the per-thread trace of one request. start creates it and binds it to the thread, advices
 * push and pop messages as calls nest, and finish sends the result. finish builds a map of the
 * root message, exceptions and captured select results, sends it through SenderFactory's sender
 * and clears the thread's stores. Nesting lives in a stack whose depth and size a DepthLimiter
 * bounds, and popMessage attaches each finished message to the composite message below it. A
 * static synchronized map passes a string between threads keyed by transaction name, and finish
 * moves it onto the root trace message.
 */
package org.pelnolor.apm.agent.common.tracing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.common.context.SelectResultCollector;
import org.pelnolor.apm.agent.common.context.ThreadStringCache;
import org.pelnolor.apm.agent.common.context.ThreadStringList;
import org.pelnolor.apm.agent.common.context.message.CompositeMessage;
import org.pelnolor.apm.agent.common.context.message.ExceptionDetail;
import org.pelnolor.apm.agent.common.context.message.ExceptionTraceMessage;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.SelectResultMessage;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.exception.ExceptionLimiter;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.dc.SenderFactory;
import org.pelnolor.apm.agent.dc.message.AgentReport;
import org.pelnolor.apm.agent.slowurl.SlowUrlRecorder;
import org.pelnolor.apm.agent.hierarchy.Serializer;
import org.pelnolor.apm.agent.instrument.exception.ExceptionRecord;
import org.pelnolor.apm.agent.instrument.exception.ExceptionRecordHolder;
import org.pelnolor.apm.agent.instrument.exception.MethodExceptionStack;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.DataTypeNames;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

public class Transaction {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(Transaction.class);
    /**
     * Set by start and removed by finish, so getCurrent is null outside a transaction, which the
     * database advices use to skip their work.
     */
    private static final ThreadLocal CURRENT_TRANSACTION = new ThreadLocal();

    /**
     * Read once when the class loads, so a later change to the setting has no effect here.
     */
    private static final boolean detailEnabled;

    /**
     * Shared across all threads, synchronized, and keyed by transaction name; finish removes the
     * entry for the current name.
     */
    public static final Map sharedAttributes = Collections.synchronizedMap(new HashMap());

    private long spanId;
    private long parentSpanId;
    private String transactionName;
    private String agentId;
    private String serviceId;
    private String operationName;
    private int statusCode;

    /**
     * Holds the first finished HttpClientMessage with SQL until an HttpClientMessage pops onto a
     * composite parent, which then receives the held one instead.
     */
    private Link pendingSelectMessage = null;

    /**
     * Raised before acquire on each push, so the first push is level 1.
     */
    private AtomicInteger messageLevel = new AtomicInteger(0);
    private DepthLimiter limiter;

    private Stack messages = new Stack();
    private List simpleExceptions = new ArrayList();
    /**
     * Payload sent by finish under the keys DefaultMessage, SimpleExceptions, ExceptionMessage and
     * SelectResultMessage.
     */
    private Map messageMap = new HashMap();

    private static final String GET_CONNECTION_DESCRIPTOR = "private java.sql.Connection java.sql.DriverManager.getConnection";
    private static final String GET_CONNECTION_NAME = "getConnection";

    static {
        detailEnabled = AgentConfig.isApmEnabled();
    }

    private Transaction(long spanId, long parentSpanId, String transactionName, String agentId, String serviceId, String operationName) {
        // Each transaction gets its own limiter: depth from getTransactionMaxLimit, total count
        // from getTransactionMaxCount.
        this.limiter = new DepthLimiter(AgentConfig.getTransactionMaxLimit(), AgentConfig.getTransactionMaxCount());
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.transactionName = transactionName;
        this.agentId = agentId;
        this.serviceId = serviceId;
        this.operationName = operationName;
    }

    public static Transaction getCurrent() {
        return ((Transaction) CURRENT_TRANSACTION.get());
    }

    public String getOperationName() {
        return operationName;
    }

    public void pushMessage(Link message) {
        // The level rises even when acquire refuses, keeping pushes and pops paired by level; a
        // refused message is only logged.
        if (limiter.acquire(messageLevel.incrementAndGet())) {
            this.messages.push(message);
        } else {
            LOGGER.warn("Skipping OverLimit message at {} with level {}, message:{}", this.transactionName,
                    Integer.valueOf(messageLevel.get()), message.toString());
        }
    }

    public void popMessage() {
        int size = this.messages.size();
        // The bottom message is the root kept for finish; with fewer than two there is no parent,
        // and the level is not lowered.
        if (size < 2) {
            LOGGER.warn("pop message <2 at {}", transactionName);
            return;
        }
        // With the counter at 3, level 3 is checked and the counter becomes 2.
        int level = messageLevel.getAndDecrement();
        // Returns without popping when the level exceeds the max depth or every message acquired
        // at it is already completed.
        if (!this.limiter.hasPending(level)) {
            LOGGER.warn("Unabale to pop message at {} with level{}", transactionName, Integer.valueOf(level));
            return;
        }

        Link message = (Link) this.messages.pop();
        // After the pop, the parent is the new top at index size - 2 of the original size.
        Link parent = (Link) this.messages.get(size - 2);
        // Children of a DriverManager.getConnection call, matched by descriptor prefix or method
        // name, are dropped and their slot released.
        if (((parent instanceof HttpClientMessage))
                && (((HttpClientMessage) parent).getMethodDescriptor().startsWith("private java.sql.Connection java.sql.DriverManager.getConnection")
                || ((HttpClientMessage) parent).getMethodName().equals("getConnection"))) {
            this.limiter.release(level);
            return;
        }
        // Only the first SQL-bearing message is held while another is still pending.
        if (((message instanceof HttpClientMessage)) && (((HttpClientMessage) message).getSqls().size() > 0) && (this.pendingSelectMessage == null)) {
            this.pendingSelectMessage = message;
        }
        if ((parent instanceof CompositeMessage)) {
            this.limiter.markCompleted(level);
            // An HttpClientMessage popping onto a composite while one is held is replaced by the
            // held message, which may be itself.
            if (((message instanceof HttpClientMessage)) && (this.pendingSelectMessage != null)) {
                ((CompositeMessage) parent).addChild(this.pendingSelectMessage);
                this.pendingSelectMessage = null;
            } else {
                ((CompositeMessage) parent).addChild(message);
            }
        } else {
            // A parent that is not composite takes no children, so the slot is released for reuse.
            this.limiter.release(level);
        }
    }


    /**
     * Logs the root message from the payload map at debug level without sending it; the stack is
     * left as it is.
     */
    public void reportError() {
        try {
            if (this.messages.size() > 0) {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOGGER.debug("detach stack size:" + this.messages.size());
                }
                Link message = (Link) this.messages.get(0);
                this.messageMap.put("DefaultMessage", message);
                LOGGER.debug("transaction exception:{}", Serializer.toJson(this.messageMap));
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
    public void finish() {
        // Taken from the thread, not from this object; the shared-attribute key below comes from
        // it.
        Transaction current = (Transaction) CURRENT_TRANSACTION.get();
        // Exception records and simple exceptions join the payload only when detail is enabled;
        // select results are always collected.
        if (detailEnabled) {
            collectExceptions();
            addSimpleExceptions();
        }
        collectSelectResults();

        try {
            // With an empty stack nothing is sent, but the thread's stores are still cleared
            // below.
            if (messages.size() > 0) {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOGGER.debug("detach stack size:"
                            + this.messages.size());
                }

                if (detailEnabled) {
                    sendJvmInfo();
                }

                // popMessage never removes the last message, so after balanced pops this is the
                // root.
                Link message = (Link) messages.pop();
                if ((message instanceof TraceMessage)) {
                    // Moves the value shared under this transaction name onto the trace as its
                    // business id; null when none was put.
                    String sharedValue = removeSharedAttribute(current
                            .getTransactionName());
                    ((TraceMessage) message).setBusinessId(sharedValue);
                }

                messageMap.put("DefaultMessage", message);

                LogObjectMessage traceMessage = new LogObjectMessage(
                        DataTypeNames.getTraceDataType(), this.messageMap);
                // A failure while sending is caught and logged, and the cleanup still runs.
                SenderFactory.getSender().send(traceMessage);

                if (detailEnabled && (message instanceof TraceMessage)) {
                    long interval = ((TraceMessage) message)
                            .getInterval();
                    // Only TraceMessage roots feed their URL and interval to SlowUrlRecorder, and
                    // only with detail enabled.
                    SlowUrlRecorder.record(
                            ((TraceMessage) message).getUrl(), interval);
                }


            }
        } catch (Exception e) {
            LOGGER.error(e);

        }

        // Cleanup runs whether or not sending failed, so the next transaction on this thread
        // starts with these stores empty.
        ThreadStringCache.clear();
        ThreadStringList.clear();

        if (detailEnabled) {
            SlowUrlRecorder.clear();
        }

        CURRENT_TRANSACTION.remove();

        ExceptionRecordHolder.clearRecords();
        ExceptionLimiter.clear();

        MethodExceptionStack.clearStack();
    }

    private void addSimpleExceptions() {
        messageMap.put("SimpleExceptions", simpleExceptions);
    }

    private void sendJvmInfo() {
        // compareAndSet lets only one thread send the JVM report; on failure the flag is set back
        // so a later transaction retries.
        if (Tracer.enabled.compareAndSet(true, false)) {
            Map map = new HashMap();
            try {
                AgentReport agentReport = AgentReport.create();
                map.put("jManagementMessage", agentReport);
                LogObjectMessage jvmInfoMessage = new LogObjectMessage(DataTypeNames.getJvmPropertiesType(), map);
                SenderFactory.getSender().send(jvmInfoMessage);
            } catch (Throwable t) {
                LOGGER.error("Send jvm info message failed.", t);
                Tracer.enabled.compareAndSet(false, true);
            }
        }
    }

    public void collectExceptions() {
        List records = ExceptionRecordHolder.getRecords();
        // A null or empty list adds no ExceptionMessage entry to the payload.
        if (records == null || records.isEmpty()) {
            return;
        }

        List exceptionMessages = new ArrayList(records.size());
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            ExceptionRecord record = (ExceptionRecord) iterator.next();
            List methodContexts = record.getMethodContexts();
            ExceptionTraceMessage exceptionTraceMessage = new ExceptionTraceMessage(methodContexts, record.getDescription(), record.getTimestamp());
            exceptionMessages.add(exceptionTraceMessage);
        }
        messageMap.put("ExceptionMessage", exceptionMessages);
    }

    public void collectSelectResults() {
        List results = SelectResultCollector.collectSqlResults();

        // With no results the holder is left as is; otherwise it is cleared once the results are
        // wrapped.
        if (results.size() <= 0) {
            return;
        }
        String agentId = getAgentId();
        String transactionName = getTransactionName();

        SelectResultMessage selectResultMessage = new SelectResultMessage(
                agentId, transactionName, results);
        messageMap.put("SelectResultMessage",
                selectResultMessage);

        SelectResultCollector.clearHolder();
    }

    public static Transaction start(long spanId, long parentSpanId, String transactionName, String agentId, String serviceId, String operationName) {
        Transaction transaction = new Transaction(spanId, parentSpanId, transactionName, agentId, serviceId, operationName);
        // Replaces any transaction already bound to the thread without finishing it.
        CURRENT_TRANSACTION.set(transaction);
        return transaction;
    }

    public long getSpanId() {
        return this.spanId;
    }

    public long getParentSpanId() {
        return this.parentSpanId;
    }

    public String getTransactionName() {
        return this.transactionName;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public static String removeSharedAttribute(String key) {
        // Removing consumes the value, so only one finish receives it.
        return ((String) sharedAttributes.remove(key));
    }

    /**
     * Overwrites any earlier value for the same key.
     */
    public static void putSharedAttribute(String key, String value) {
        sharedAttributes.put(key, value);
    }

    public List getSimpleExceptions() {
        return simpleExceptions;
    }

    public void setSimpleExceptions(List simpleExceptions) {
        // Keeps the given list itself, so later addSimpleException calls append to the caller's
        // list.
        this.simpleExceptions = simpleExceptions;
    }

    public void addSimpleException(ExceptionDetail exceptionDetail) {
        simpleExceptions.add(exceptionDetail);
    }

}
