/*
 * Makes a logback appender's output include the transactionId MDC value when AppenderAction.end is
 * matched. onException reads the appender held in AppenderAction's appender field. For an
 * OutputStreamAppender it extends the encoder's pattern through PatternUtil.appendTransactionId,
 * or falls back to DEFAULT_PATTERN. A new PatternLayout with that pattern and the appender's
 * context is started and installed on the appender.
 */
package org.pelnolor.apm.extension.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.Encoder;
import ch.qos.logback.core.joran.action.AppenderAction;
import ch.qos.logback.core.pattern.PatternLayoutEncoderBase;

import java.lang.reflect.Field;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
    matchModifiers = {AccessLevel.PUBLIC},
    matchClasses = "ch.qos.logback.core.joran.action.AppenderAction",
    matchMethods = "end",
    matchParams = {"(..)"})
public class LogbackAppenderInterceptor implements ExceptionAdvice, LogType {
  private static final AgentLogger LOG = LoggerFactory.getLogger(LogbackAppenderInterceptor.class);

  private static final String DEFAULT_PATTERN =
      "%d{yyyy-MM-dd  HH:mm:ss.SSS} [%thread] %-5level " + "%logger{80} - %msg %X{transactionId} %n";

  // Looked up on first use and then shared by every instance.
  private static Class appenderClass = null;
  private static Field appenderField = null;

  // withThat matches the getThat read that supplies the AppenderAction.
  private final SpanFlags config = new SpanFlags().withThat();

  @Override
  public SpanFlags getFlags() {
    return config;
  }

  @Override
  public void onException(JoinPoint joinPoint) {
    AppenderAction appenderAction = (AppenderAction) joinPoint.getThat();
    if (appenderClass == null) {
      appenderClass = AppenderAction.class;
    }
    if (appenderField == null) {
      try {
        // The appender is read reflectively from the declared field, with access checks turned
        // off.
        appenderField = appenderClass.getDeclaredField("appender");
        appenderField.setAccessible(true);
      } catch (Exception e) {
        // NoSuchFieldException
        LOG.error(e);
      }
    }
    Appender appender = null;
    try {
      appender = (Appender) appenderField.get(appenderAction);
    } catch (Exception e) {
      LOG.error(e);
    }

    // An appender that is not an OutputStreamAppender is left unchanged, and so is a null left by
    // a failed reflective read.
    if (appender instanceof OutputStreamAppender) {
      OutputStreamAppender outputStreamAppender = (OutputStreamAppender) appender;
      Encoder encoder = outputStreamAppender.getEncoder();
      PatternLayoutEncoderBase patternLayoutEncoderBase = null;
      PatternLayout patternLayout = new PatternLayout();
      String patten = DEFAULT_PATTERN;
      // Only a pattern-based encoder gets its pattern rewritten, and it gets DEFAULT_PATTERN when
      // it had none. For any other encoder the default pattern goes to the new layout alone. For
      // example, "%msg%n" becomes "%msg %X{transactionId} %n".
      if (encoder instanceof PatternLayoutEncoderBase) {
        patternLayoutEncoderBase = (PatternLayoutEncoderBase) encoder;
        String pattern = patternLayoutEncoderBase.getPattern();
        if (pattern != null) {
          patten = PatternUtil.appendTransactionId(pattern);
        }
        patternLayoutEncoderBase.setPattern(patten);
      }
      patternLayout.setPattern(patten);
      if (AgentConfig.isDebugLogEnabled()) {
        LOG.debug("new pattern:{}", patten);
      }
      patternLayout.setContext(outputStreamAppender.getContext());
      // The layout is started with the appender's context already set, and only then handed to the
      // appender.
      patternLayout.start();
      outputStreamAppender.setLayout(patternLayout);
    }
  }
}
