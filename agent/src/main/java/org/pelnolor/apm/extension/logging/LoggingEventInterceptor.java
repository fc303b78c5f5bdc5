/*
 * Places the current trace's name in the SLF4J MDC under "transactionId" when logback's
 * LoggingEvent.prepareForDeferredProcessing is matched, so a %X{transactionId} placeholder in a
 * logback pattern prints it. onException writes the entry and onExit removes it again.
 */
package org.pelnolor.apm.extension.logging;

import org.slf4j.MDC;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(matchClasses = "ch.qos.logback.classic.spi.LoggingEvent", matchMethods = "prepareForDeferredProcessing", matchParams = {"()"})
public class LoggingEventInterceptor implements FullAdvice, LogType {
    private static final Tracer tracer = TracerFactory.getTracer();
    private final SpanFlags config = new SpanFlags();

    @Override
    public void onException(JoinPoint joinPoint) {
        Trace trace = tracer.currentTrace();

        // With no trace no entry is written, and onExit's remove then has nothing of this call's
        // to clear.
        if (trace == null) {
            return;
        }

        // The literal key equals PatternUtil.TRANSACTION_ID_KEY, and the value carries its own ",
        // transactionId = " prefix.
        MDC.put("transactionId", ", transactionId = " + trace.getTraceInfo().getName());
    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        MDC.remove("transactionId");
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
