/*
 * Samples slow requests periodically. Each run takes the stack of every active trace's thread and
 * folds its frames into a CallTree per request id. Every sendInterval runs it sends the paths of
 * trees not sampled in that run and removes them. Every resetInterval runs it resets the
 * registry's URL counter. A new collector is created on each start and run only by the scheduler's
 * single thread, so its fields are not shared between threads.
 */
package org.pelnolor.apm.agent.schedule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.dc.SenderFactory;
import org.pelnolor.apm.agent.f.trace.CallNode;
import org.pelnolor.apm.agent.f.trace.CallTree;
import org.pelnolor.apm.agent.f.trace.PathRecord;
import org.pelnolor.apm.agent.tracing.ActiveTrace;
import org.pelnolor.apm.agent.tracing.StackTraceMessage;
import org.pelnolor.apm.agent.tracing.TraceRegistry;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.DataTypeNames;
import org.pelnolor.apm.agent.zeromqmessage.dc.client.LogObjectMessage;

class SlowMethodCollector implements Runnable {
    private final int resetInterval;
    private final int sendInterval;
    int sendCounter;
    int resetCounter;
    /**
     * One timestamp for the whole run; recordStackTrace stamps tree roots with it, and
     * sendStackTraces keeps trees whose root end equals it.
     */
    long currentTime;
    /**
     * Request id to CallTree; trees build up over several runs until they are sent.
     */
    Map stackTraces;
    final SlowMethodScheduler scheduler;

    SlowMethodCollector(SlowMethodScheduler scheduler) {
        this.scheduler = scheduler;
        // Intervals are counted in runs: with a period of 5000 ms, reset = 1800000/5000 = 360 runs
        // and send = 120000/5000 = 24 runs. A period above two minutes gives a send interval of 0,
        // which makes every run send.
        this.resetInterval = (30 * 60 * 1000) / SlowMethodScheduler.period;
        this.sendInterval = (2 * 60 * 1000) / SlowMethodScheduler.period;
        this.sendCounter = 0;
        this.resetCounter = 0;
        stackTraces = new HashMap();
    }

    @Override
    public void run() {
        try {
            currentTime = System.currentTimeMillis();
            gatherSlowMethods();
            sendStackTraces();
            resetUrlCounterIfDue();
        } catch (Exception ex) {
            SlowMethodScheduler.log.error("Gather slow method message failed.", ex);
        }
    }

    void gatherSlowMethods() {
        final int totalCount = TraceRegistry.getActiveCount();
        // The active count is used only as a gate and in the log line; the list is walked on its
        // own.
        if (totalCount > 0) {
            int count = 0;
            final List openTraces = TraceRegistry.getActiveTraces();
            for (int i = 0; i < openTraces.size(); i++) {
                final ActiveTrace trace = (ActiveTrace) openTraces.get(i);
                final String namespace = trace.getRequestId();
                // Traces without a request id or a thread are skipped and not counted.
                if (namespace == null) {
                    continue;
                }

                final Thread thread = trace.getThread();
                if (thread == null) {
                    continue;
                }

                if (AgentConfig.isDebugLogEnabled()) {
                    SlowMethodScheduler.log.debug("Gather slow method for {}, traceId:{}", thread.getName(), namespace);
                }

                // If the thread has already ended, getStackTrace returns an empty array, so no
                // tree is created or touched.
                recordStackTrace(thread.getStackTrace(), namespace, trace.getRootName(), trace.getStartTime(), trace.getTraceId());
                count = count + 1;
            }

            SlowMethodScheduler.log.info("Gathered {}|{} slow-methods", count, totalCount);
        }
    }

    void sendStackTraces() {
        // The pre-increment means that with an interval of 24 the send happens on runs 24, 48, and
        // so on.
        if (++sendCounter >= sendInterval) {
            SlowMethodScheduler.log.info("Start Sending JavaStackTraceData....");
            for (final Iterator iterator = stackTraces.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                final CallTree callTree = (CallTree) entry.getValue();
                // A tree sampled in this run has a root end equal to currentTime and is kept to
                // keep growing. Only requests not seen in this run are sent.
                if (callTree.getRoot().getEnd() < currentTime) {
                    final List<PathRecord> paths = callTree.collectPaths();
                    for (final PathRecord path : paths) {
                        final Map map = new HashMap();
                        map.put("stackTraceMessage", new StackTraceMessage((String) entry.getKey(), path.getName(),
                                callTree.getName(), callTree.getStartTime(), path.getRoundedDuration(),
                                path.getDuration(), callTree.getTraceId()));

                        try {
                            SenderFactory.getSender().send(new LogObjectMessage(DataTypeNames.getStackTraceDataType(), map));
                        } catch (Exception ex) {
                            SlowMethodScheduler.log.error("Send slow method message failed.", ex);
                        }
                    }

                    // Removal goes through the iterator because the map is being iterated.
                    iterator.remove();
                }
            }
            sendCounter = 0;
        }
    }

    void resetUrlCounterIfDue() {
        // The counter hits 1 on the first run, so with 360 the reset happens on run 360.
        if (++resetCounter >= resetInterval) {
            resetCounter = 0;
            SlowMethodScheduler.log.info("Reset SlowMethod url counter.");
            TraceRegistry.resetUrlCounter();
        }
    }

    void recordStackTrace(final StackTraceElement[] stack, final String requestIdName, final String rootNodeName,
                          final long rootNodeStart, final String traceId) {
        CallNode currentNode = null;
        // Walks from the outermost frame inward, so each kept frame is attached under the node
        // returned for the frame that called it.
        for (int i = stack.length - 1; i >= 0; --i) {
            final StackTraceElement each = stack[i];
            // A skipped frame does not break the chain: in app.a, java.x, app.b the node for app.b
            // is attached under app.a.
            if (scheduler.isExcludedPackage(each.getClassName())) {
                continue;
            }

            // The tree is created on the first kept frame, so a stack of only excluded frames
            // creates nothing. An existing tree keeps the name, start and traceId it was created
            // with.
            if (stackTraces.get(requestIdName) == null) {
                stackTraces.put(requestIdName, new CallTree(rootNodeName, currentTime, rootNodeStart, traceId));
            }

            if (currentNode == null) {
                currentNode = ((CallTree) stackTraces.get(requestIdName)).getRoot();
                // Stamping the root with currentTime keeps this tree out of the send in the same
                // run.
                currentNode.setEnd(currentTime);
            }

            currentNode = currentNode.addOrMergeChild(each.getClassName() + "." + each.getMethodName(),
                    currentTime);
        }
    }
}
