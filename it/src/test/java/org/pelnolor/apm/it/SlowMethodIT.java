package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * A request slower than the slow-method interval gives a JavaStackTraceData message. Trees go out every
 * 2 minutes counted in runs (120000 / interval, 4 with 24001 ms), a path needs two samples, and the first sample at
 * once precedes the program: runs at 24 and 48 s sample the request, the run at 72 s sends it. No setting makes it
 * shorter.
 */
public class SlowMethodIT {

    @Test
    public void aSlowRequestGivesAStackTraceMessage() throws Exception {
        AgentRun run = new AgentRun("{\"consoleLogEnabled\": true, \"jvmEnabled\": false,"
                + " \"slowMethodInterval\": 24001}", CollectorIT.ENTRY).run("com.example.Work", "50000", "1", "25000");
        assertEquals(run.output, 0, run.exitCode);
        List<String> lines = run.lines("JavaStackTraceData");
        assertEquals(run.output, 1, lines.size());
        JSONObject message = JSON.parseObject(lines.get(0)).getJSONObject("stackTraceMessage");
        assertEquals("com.example.Work.main->com.example.Work.run", message.getString("path"));
        assertEquals("run", message.getString("rootName"));
        long rounded = message.getLongValue("roundedDuration");
        assertTrue(message.toString(), rounded > 0 && rounded % 24001 == 0);
        assertTrue(message.toString(), Math.abs(message.getLongValue("duration") - rounded) < 1000);
    }
}
