/*
 * Appends the current trace's name to the buffer that SimpleLogger.write receives as its first
 * argument, so the written line gains ", transactionId = <name>". Both matched overloads pass that
 * buffer as argument 0, which the withArg0 flag asks for.
 */
package org.pelnolor.apm.extension.logging;

import java.io.IOException;

import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(matchClasses = "org.slf4j.impl.SimpleLogger",
        matchMethods = "write",
        matchParams = {"(java.lang.StringBuffer,java.lang.Throwable)", "(java.lang.StringBuilder,java.lang.Throwable)"})
public class SimpleLoggerInterceptor implements ExceptionAdvice, LogType {
    private static final Tracer tracer = TracerFactory.getTracer();
    private final SpanFlags config = new SpanFlags().withArg0();

    @Override
    public void onException(JoinPoint joinPoint) {

        Trace trace = tracer.currentTrace();
        if (trace == null) {
            return;
        }

        // StringBuffer and StringBuilder both implement Appendable, so one cast serves both
        // matched signatures.
        Appendable buf = (Appendable) joinPoint.getArg0();
        try {
            // Appendable.append declares IOException, which is why the call sits in a try block.
            buf.append(", transactionId = ").append(trace.getTraceInfo().getName());
        } catch (IOException e) {

        }
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
