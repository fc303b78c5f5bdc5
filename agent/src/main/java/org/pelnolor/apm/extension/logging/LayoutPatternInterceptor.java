/*
 * Passes the pattern of a logback layout, taken as the join point's target object, through
 * PatternUtil.appendTransactionId, so the transaction id can show in each line. A pattern layout
 * or HTML layout with no pattern gets a default one instead. Any other target object is left
 * unchanged.
 */
package org.pelnolor.apm.extension.logging;

import ch.qos.logback.core.html.HTMLLayoutBase;
import ch.qos.logback.core.pattern.PatternLayoutBase;

import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;

public class LayoutPatternInterceptor implements ExceptionAdvice, LogType {

  private static final String DEFAULT_PATTERN =
      "%d{yyyy-MM-dd  HH:mm:ss.SSS} [%thread] %-5level " + "%logger{80} - %msg %X{transactionId} %n";

  /**
   * Asks for the target object, which onException reads through getThat.
   */
  private final SpanFlags config = new SpanFlags().withThat();

  @Override
  public SpanFlags getFlags() {
    return config;
  }

  @Override
  public void onException(JoinPoint joinPoint) {
    Object layout = joinPoint.getThat();
    if (layout instanceof PatternLayoutBase) {
      PatternLayoutBase patternLayout = (PatternLayoutBase) layout;
      String pattern = patternLayout.getPattern();
      String newPattern = null;
      if (pattern != null) {
        newPattern = PatternUtil.appendTransactionId(pattern);
      } else {
        newPattern = DEFAULT_PATTERN;
      }
      patternLayout.setPattern(newPattern);
    } else if (layout instanceof HTMLLayoutBase) {
      HTMLLayoutBase htmlLayout = (HTMLLayoutBase) layout;
      String pattern = htmlLayout.getPattern();
      String newPattern = null;
      if (pattern != null) {
        newPattern = PatternUtil.appendTransactionId(pattern);
      } else {
        newPattern = DEFAULT_PATTERN;
      }
      htmlLayout.setPattern(newPattern);
    }
  }
}
