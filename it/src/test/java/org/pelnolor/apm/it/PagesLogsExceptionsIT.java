package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Jobs 16, 18, 20 and 21: YAML keys in the JVM properties report, exceptions attached to the trace, the browser script
 * in HTML pages, the transaction id in log lines. Request.serve is the traced request.
 */
public class PagesLogsExceptionsIT {

    private static final String AOP = "<aspects><aspect adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\""
            + " matchClass=\"com.example.Request\" matchMethod=\"serve\" matchParam=\"(..)\"/></aspects>";

    private static AgentRun run(String settings, String main, String... without) throws Exception {
        AgentRun run = new AgentRun(settings, AOP);
        for (String part : without) {
            run.without(part);
        }
        return run.run(main);
    }

    @Test
    public void yaml() throws Exception {
        AgentRun run = run("{\"consoleLogEnabled\": true}", "com.example.YamlApp");
        System.out.println(run.output);
        System.out.println(run.standIn.getLines());
    }

    @Test
    public void exceptions() throws Exception {
        AgentRun run = run("{\"consoleLogEnabled\": true}", "com.example.ExceptionApp");
        System.out.println(run.output);
        System.out.println(run.lines("JavaTraceData"));
    }

    @Test
    public void pages() throws Exception {
        AgentRun run = run("{\"consoleLogEnabled\": true, \"masterIp\": \"127.0.0.1\", \"aesKey\": \"0123456789abcdef\", \"aesIv\": \"fedcba9876543210\"}", "com.example.PagesApp");
        System.out.println(run.output);
    }

    @Test
    public void logs() throws Exception {
        AgentRun run = run("{\"consoleLogEnabled\": true, \"logappend_enable\": true}", "com.example.LogApp", "slf4j-simple");
        System.out.println(run.output);
        System.out.println(run.lines("JavaTraceData"));
        run = run("{\"consoleLogEnabled\": true, \"logappend_enable\": true}", "com.example.LogApp", "logback-classic");
        System.out.println(run.output);
    }
}
