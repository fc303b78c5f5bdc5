/*
 * Checks four agent features, one program each, with com.example.Request.serve as the traced
 * request. The features are YAML keys in the JvmProperties report, exceptions in the trace, the
 * browser script injected into pages, and the transaction id in log lines. Each test builds its
 * own AgentRun. The page helper pulls a named page from the output, and the id helper reads the
 * transaction id of the first trace.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.example.PagesApp;

/**
 * The YAML's keys in the JVM properties report, exceptions attached to the trace, the browser
 * script in HTML pages, the transaction id in log lines. com.example.Request.serve is the traced request.
 */
public class PagesLogsExceptionsIT {

    /**
     * A single entry aspect on serve, so work done inside serve belongs to a trace.
     */
    private static final String AOP = "<aspects><aspect adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\""
            + " matchClass=\"com.example.Request\" matchMethod=\"serve\" matchParam=\"(..)\"/></aspects>";

    @Test
    public void theJvmPropertiesReportCarriesTheYamlKeys() throws Exception {
        AgentRun run = new AgentRun(null, AOP).run("com.example.YamlApp");
        String report = run.lines("JvmProperties").get(0);
        // A nested YAML map is reported as its Map text, here {port=8080}.
        assertTrue(report, report.contains("{\"value\":\"{port=8080}\",\"key\":\"server\"}"));
        assertTrue(report.contains("{\"value\":\"shop\",\"key\":\"name\"}"));
        assertTrue(report.contains("{\"value\":\"java\",\"key\":\"lang\"}"));
        assertTrue(report.contains("\"key\":\"java.version\""));
    }

    @Test
    public void exceptionsReadOrPrintedInARequestAreAttachedToItsTrace() throws Exception {
        AgentRun run = new AgentRun(null, AOP).run("com.example.ExceptionApp");
        String trace = run.lines("JavaTraceData").get(0);
        Matcher types = Pattern.compile("\"exceptionType\":\"([\\w.]+)\",\"message\":\"([^\"]*)").matcher(trace);
        StringBuilder found = new StringBuilder();
        while (types.find()) {
            found.append(types.group(1)).append(": ").append(types.group(2)).append('\n');
        }
        // startsWith fixes both the order of the three exceptions and that they come first.
        assertTrue(trace, found.toString().startsWith("java.lang.NumberFormatException: For input string: \\\n"
                + "java.lang.IllegalStateException: to a stream\njava.lang.UnsupportedOperationException: to a writer\n"));
        assertTrue(trace.contains("\"lineNumber\":15,\"methodName\":\"run\""));
    }

    @Test
    public void eachContainerAndTemplateEngineServesThePageWithTheScriptOnceBeforeTheHeadEnd() throws Exception {
        AgentRun run = new AgentRun("{\"masterIp\": \"127.0.0.1\", \"aesKey\": \"0123456789abcdef\","
                + " \"aesIv\": \"fedcba9876543210\"}", AOP).run("com.example.PagesApp");
        for (String name : new String[] {"tomcat9", "tomcat9-again", "tomcat6", "jetty", "jetty-again", "jsf",
                "freemarker", "velocity", "weblogic", "weblogic-jsp"}) {
            String page = page(run, name);
            // Split gives 2 parts only when the script name occurs exactly once and not at the
            // very end, because trailing empty parts are dropped.
            assertEquals(name + ": " + page, 2, page.split("anaV4.min.js").length);
            // the master IP encrypted with that key and IV (AES/CBC, key MD5 of aesKey), checked with openssl
            assertTrue(name + ": " + page, page.contains("\"data-masterip\",\"bUnnvGLksYmhvXKCxScW5A==\")"));
            // The whole page must match: the title is kept, one script without '<' sits right
            // before </head>, and the body is unchanged.
            assertTrue(name + ": " + page, page.matches("<html><head[^>]*><title>x</title><script>\\(function\\(\\)\\{[^<]*"
                    + "</script></head><body>hi</body></html>"));
        }
        assertEquals(PagesApp.DONE, page(run, "tomcat9-done"));
    }

    @Test
    public void logLinesInARequestCarryItsTransactionId() throws Exception {
        String settings = "{\"logappend_enable\": true}";
        AgentRun run = new AgentRun(settings, AOP);
        File logback = new File(run.dir, "logback.xml");
        run.write(logback.getName(), "<configuration><appender name=\"out\" class=\"ch.qos.logback.core.ConsoleAppender\">"
                + "<encoder><pattern>%msg%n</pattern></encoder></appender><root><appender-ref ref=\"out\"/></root>"
                + "</configuration>");
        run.without("slf4j-simple").jvmArg("-Dlogback.configurationFile=" + logback).run("com.example.LogApp");
        String id = id(run);
        assertTrue(run.output, run.output.contains("\nhello log4j , transactionId = " + id + " \n"));
        assertTrue(run.output, run.output.contains("\nhello slf4j , transactionId = " + id + " \n"));

        run = new AgentRun(settings, AOP).without("logback-classic").run("com.example.LogApp");
        // A new run has a new transaction id, so id is read again.
        assertTrue(run.output, run.output.contains("] INFO com.example.LogApp - hello slf4j, transactionId = " + id(run) + "\n"));
    }

    private static String page(AgentRun run, String name) {
        // (?m) lets ^ and $ match at each line. The required | after the name keeps tomcat9 from
        // matching the tomcat9-again line.
        Matcher page = Pattern.compile("(?m)^" + name + "\\|(.*)$").matcher(run.output);
        assertTrue(run.output, page.find());
        return page.group(1);
    }

    private static String id(AgentRun run) {
        Matcher id = Pattern.compile("\"transactionId\":\"([^\"]+)\"").matcher(run.lines("JavaTraceData").get(0));
        assertTrue(id.find());
        return id.group(1);
    }
}
