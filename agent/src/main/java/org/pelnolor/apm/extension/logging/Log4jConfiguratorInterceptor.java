/*
 * Rewrites a log4j Properties configuration in place so that each appender named on the root
 * logger prints the transactionId MDC value. onException takes the Properties passed as argument 0
 * of PropertyConfigurator.doConfigure and reads the root logger line, falling back to the root
 * category key. It skips the level token and then walks the appender names. For each appender it
 * either extends the existing PatternLayout conversion pattern through
 * PatternUtil.appendTransactionId or forces PatternLayout with DEFAULT_PATTERN.
 */
package org.pelnolor.apm.extension.logging;

import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.helpers.OptionConverter;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 给log4j的打印格式增加transactionId值.
 */
@AdvicePointCut(matchModifiers = {AccessLevel.PUBLIC}, matchClasses = "org.apache.log4j.PropertyConfigurator", matchMethods = "doConfigure", matchParams = {"(java.util.Properties,org.apache.log4j.spi.LoggerRepository)"})
public class Log4jConfiguratorInterceptor implements ExceptionAdvice, LogType {
    private static final AgentLogger LOG = LoggerFactory.getLogger(Log4jConfiguratorInterceptor.class);
    private static final String PATTERN_LAYOUT_CLASS = "org.apache.log4j.PatternLayout";
    // Used whenever an appender has no PatternLayout pattern to extend; it already carries
    // %X{transactionId} just before %n, the same spot PatternUtil inserts it.
    private static final String DEFAULT_PATTERN = "%d{yyyy-MM-dd HH:mm:ss} %-5p [%t] %c %x - %m %X{transactionId} %n";

    private static final String ROOT_CATEGORY_KEY = "log4j.rootCategory";
    private static final String ROOT_LOGGER_KEY = "log4j.rootLogger";

    // Built with withArg0, matching the getArg0 read in onException that supplies the Properties.
    private final SpanFlags config = new SpanFlags().withArg0();

    @Override
    public void onException(JoinPoint joinPoint) {
        // 得到properties().
        Properties properties = (Properties) joinPoint.getArg0();
        // 得到rootLogger的字符串.
        String rootLoggerStr = OptionConverter.findAndSubst(ROOT_LOGGER_KEY, properties);
        // 得到rootCategory的字符串.
        if (rootLoggerStr == null) {
            // rootLogger takes precedence, and rootCategory is only consulted when rootLogger is
            // absent; findAndSubst returns null for a missing key.
            rootLoggerStr = OptionConverter.findAndSubst(ROOT_CATEGORY_KEY, properties);
        }
        // With neither key there is nothing to rewrite, so the properties are left untouched.
        if (rootLoggerStr == null) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.info("Could not find root logger information");
            }
            return;
        }
        if (AgentConfig.isDebugLogEnabled()) {
            LOG.info("root logger value"+rootLoggerStr);
        }

        // Tokens are split on commas only, so names keep their spaces until trimmed below. For
        // "INFO, stdout, file" the first token "INFO" is the level and is skipped. For ", stdout"
        // the leading comma means no level was given, so nothing is skipped. An empty value yields
        // no tokens at all.
        StringTokenizer tok = new StringTokenizer(rootLoggerStr, ",");
        if (!(rootLoggerStr.startsWith(",") || rootLoggerStr.equals(""))) {

            if (!tok.hasMoreTokens()){
                return;
            }

            // skip the level token
            tok.nextToken();
        }

        while (tok.hasMoreTokens()) {
            // Trimming turns " stdout" into "stdout", which gives the keys
            // log4j.appender.stdout.layout and log4j.appender.stdout.layout.ConversionPattern.
            String appenderName = tok.nextToken().trim();
            if (appenderName == null || appenderName.equals(",")){
                continue;
            }

            StringBuffer sb = new StringBuffer();
            sb.append("log4j.appender.").append(appenderName)
                    .append(".layout");
            String layoutPref = sb.toString();
            String prefixKey = layoutPref;
            String layoutClassName = properties.getProperty(prefixKey, "").trim();
            // layoutPref was already copied out of sb, so appending here builds the pattern key
            // without changing the layout key.
            prefixKey = sb.append(".ConversionPattern").toString().trim();

            // A PatternLayout keeps its own pattern with the placeholder added, or gets the
            // default pattern if it has none. Any other layout class, or none, is replaced by
            // PatternLayout with the default pattern.
            if (PATTERN_LAYOUT_CLASS.equals(layoutClassName)) {
                String value = properties.getProperty(prefixKey);
                if (value == null) {
                    properties.setProperty(prefixKey, DEFAULT_PATTERN);
                } else {
                    // For example, "%d %m%n" becomes "%d %m %X{transactionId} %n".
                    properties.setProperty(prefixKey, PatternUtil.appendTransactionId(value));
                }
            } else {
                properties.setProperty(layoutPref, PATTERN_LAYOUT_CLASS);
                properties.setProperty(prefixKey, DEFAULT_PATTERN);
            }
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.info("new pattern" + properties.getProperty(prefixKey));
            }
        }// end while.
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
