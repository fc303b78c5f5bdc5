/*
 * Puts the current trace's name into the log4j MDC for log4j's PatternLayout.format so that a
 * %X{transactionId} conversion, as added by the configurator interceptor, prints it. onException
 * stores the value under PatternUtil.TRANSACTION_ID_KEY and onExit removes it again, so the entry
 * does not stay on the thread.
 */
package org.pelnolor.apm.extension.logging;

import org.apache.log4j.MDC;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(matchModifiers = {AccessLevel.PUBLIC}, matchClasses = "org.apache.log4j.PatternLayout", matchMethods = "format", matchParams = {"(..)"})
public class Log4jPatternLayoutInterceptor implements FullAdvice, LogType {
    private static final Tracer tracer = TracerFactory.getTracer();
    private final SpanFlags config = new SpanFlags();

    @Override
    public void onException(JoinPoint joinPoint) {
        Trace trace = tracer.currentTrace();
        // Without a current trace nothing is stored for the key.
        if (trace == null) {
            return;
        }
        // The stored value carries its own ", transactionId = " prefix, so the pattern only needs
        // the bare placeholder.
        MDC.put(PatternUtil.TRANSACTION_ID_KEY, ", transactionId = " + trace.getTraceInfo().getName());
    }

    @Override
    public void onExit(JoinPoint joinPoint) {
        MDC.remove(PatternUtil.TRANSACTION_ID_KEY);
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
