/*
 * Drives three logging interceptors directly through onException with a hand-built JoinPointImpl:
 * log4j properties as the first argument, a logback AppenderAction as the target, and a simple
 * logger line as a StringBuilder. Each case checks how the transaction id reaches the output. In
 * log4j and logback patterns it is the placeholder %X{transactionId}; on the simple logger line it
 * is the current trace's name, and with no trace running the line stays as it was.
 */
package org.pelnolor.apm.extension.logging;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.Test;
import org.pelnolor.apm.agent.common.sampling.impl.Samplers;
import org.pelnolor.apm.agent.common.trace.Tracer;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.joran.action.AppenderAction;

/**
 * Each logging library's pattern or line gets the transaction id.
 */
public class LogPatternTest {

    @Test
    public void log4jPatternLayoutsGetThePlaceholderAndOtherLayoutsTheDefaultPattern() {
        Properties properties = new Properties();
        // Appender a has a PatternLayout with its own pattern, b a SimpleLayout, and c no layout
        // entry at all.
        properties.setProperty("log4j.rootLogger", "INFO, a, b, c");
        properties.setProperty("log4j.appender.a.layout", "org.apache.log4j.PatternLayout");
        properties.setProperty("log4j.appender.a.layout.ConversionPattern", "%m%n");
        properties.setProperty("log4j.appender.b.layout", "org.apache.log4j.SimpleLayout");
        JoinPointImpl jp = new JoinPointImpl(0);
        jp.setArg0(properties);
        // The interceptor edits the Properties passed as arg0 in place, so the assertions read the
        // same object.
        new Log4jConfiguratorInterceptor().onException(jp);
        // The placeholder goes in front of the trailing %n: "%m%n" becomes "%m %X{transactionId}
        // %n".
        assertEquals("%m %X{transactionId} %n", properties.getProperty("log4j.appender.a.layout.ConversionPattern"));
        // A non-pattern layout is swapped for PatternLayout and given the default pattern, which
        // ends in the placeholder.
        assertEquals("org.apache.log4j.PatternLayout", properties.getProperty("log4j.appender.b.layout"));
        assertEquals("%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] %c %x - %m %X{transactionId} %n",
                properties.getProperty("log4j.appender.b.layout.ConversionPattern"));
        // an appender with no layout entry gets the PatternLayout too
        assertEquals("org.apache.log4j.PatternLayout", properties.getProperty("log4j.appender.c.layout"));
    }

    @Test
    public void theLogbackEncoderPatternGetsThePlaceholder() throws Exception {
        ConsoleAppender appender = new ConsoleAppender();
        appender.setContext(new LoggerContext());
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%msg");
        appender.setEncoder(encoder);
        AppenderAction action = new AppenderAction();
        // The interceptor reaches the appender through AppenderAction's private field "appender",
        // so the test sets that field by reflection.
        Field field = AppenderAction.class.getDeclaredField("appender");
        field.setAccessible(true);
        field.set(action, appender);
        JoinPointImpl jp = new JoinPointImpl(0);
        // The action is the join point's target, not an argument.
        jp.setThat(action);
        new LogbackAppenderInterceptor().onException(jp);
        // "%msg" has no %n, so both the placeholder and a trailing %n are added.
        assertEquals("%msg %X{transactionId} %n", encoder.getPattern());
    }

    @Test
    public void theSimpleLoggerLineGetsTheIdOfTheCurrentTrace() {
        Tracer tracer = TracerFactory.getTracer();
        StringBuilder line = new StringBuilder("hello");
        JoinPointImpl jp = new JoinPointImpl(0);
        jp.setArg0(line);
        // No trace has started yet, so the line must stay "hello".
        new SimpleLoggerInterceptor().onException(jp);
        assertEquals("hello", line.toString());
        // The id appended to the line is the trace info's name, read here for the comparison.
        String id = tracer.startTrace("t", Samplers.getTrueSampler()).getTraceInfo().getName();
        try {
            new SimpleLoggerInterceptor().onException(jp);
        } finally {
            // Clearing in finally keeps the started trace from staying on this thread for later
            // tests.
            tracer.clear();
        }
        assertEquals("hello, transactionId = " + id, line.toString());
    }
}
