/*
 * Runs each program from com.example.db under the agent with an entry aspect on its run method,
 * then turns the single trace record into one string per child span, in order, from msgType, url
 * and the sqls array, so each test can compare the spans with the statements the program sent. As
 * the assertions show, msgType is 2 for JDBC, 4 for Jedis, 3 for MongoDB, 12 for Cassandra, 13 for
 * Elasticsearch and 14 for Memcached. The PostgreSQL test is skipped unless an environment
 * variable names a server.
 */
package org.pelnolor.apm.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;

/**
 * The program's run method is a traced entry (offline-aop.xml); each statement or command it sends
 * becomes a child span "msgType url sqls" of that trace.
 */
public class DatabaseIT {

    /**
     * Builds the aspect for com.example.db.<app>.run, e.g. "Redis" matches com.example.db.Redis;
     * null settings keep the defaults and args go to the program's main. Fails unless the child
     * exits with 0.
     */
    private static AgentRun run(String app, String settings, String... args) throws Exception {
        AgentRun run = new AgentRun(settings, "<aspects><aspect adviceClass=\"org.pelnolor.apm.agent.common.EntryAdviceImpl\""
                + " matchClass=\"com.example.db." + app + "\" matchMethod=\"run\" matchParam=\"(..)\"/></aspects>")
                .run("com.example.db." + app, args);
        assertEquals(run.output, 0, run.exitCode);
        return run;
    }

    /**
     * The trace of the run method: its spans as "msgType url sqls", and the whole record last.
     */
    private static List<String> spans(AgentRun run) {
        // Exactly one trace is expected, since run is called once per program.
        List<String> traces = run.lines("JavaTraceData");
        assertEquals(run.output, 1, traces.size());
        // Printed so the whole record shows in the test log.
        System.out.println("JavaTraceData " + traces.get(0));
        JSONObject trace = JSON.parseObject(traces.get(0));
        JSONObject root = trace.getJSONObject("DefaultMessage");
        assertEquals("run", root.getString("methodName"));
        List<String> spans = new ArrayList<String>();
        for (Object child : root.getJSONArray("children")) {
            JSONObject span = (JSONObject) child;
            // A missing url prints as "null", as the Cassandra, Elasticsearch and Memcached checks
            // expect; sqls prints as a JSON array.
            spans.add(span.getString("msgType") + " " + span.getString("url") + " " + span.getJSONArray("sqls"));
        }
        // The raw record goes last, so spans.get(size - 1) serves as the failure message in the
        // JDBC tests.
        spans.add(traces.get(0));
        return spans;
    }

    @Test
    public void jdbcStatementsWithBoundValuesBatchesAndUrl() throws Exception {
        List<String> spans = spans(run("Jdbc", null));
        // jdbc:h2:mem:t is the program's default URL.
        String h2 = "2 jdbc:h2:mem:t ";
        // Span 0 is the DriverManager connection with no SQL; spans 1 to 4 are the create, the
        // batched insert, the statement batch and the bound select.
        assertEquals(spans.get(spans.size() - 1), h2 + "[]", spans.get(0));
        assertEquals(h2 + "[\"create table person(id int, name varchar(20))\"]", spans.get(1));
        // Bound values are written into the SQL text, one string per batched row.
        assertEquals(h2 + "[\"insert into person values(5,'ann')\",\"insert into person values(6,'bob')\"]", spans.get(2));
        assertEquals(h2 + "[\"update person set name='cy' where id=7\"]", spans.get(3));
        assertEquals(h2 + "[\"select name from person where id=5\"]", spans.get(4));
        // Span 5 is left unchecked; span 6, with no SQL, comes from the DataSource connection.
        assertEquals(h2 + "[]", spans.get(6));
    }

    /**
     * The JDBC statements on the PostgreSQL server that APM_IT_PG_URL names (.ci/run starts one), e.g.
     * jdbc:postgresql://127.0.0.1:55432/postgres?user=postgres; skipped without it.
     */
    @Test
    public void jdbcOnPostgresql() throws Exception {
        String url = System.getenv("APM_IT_PG_URL");
        // Marks the test as skipped rather than failed when the variable is missing or empty.
        Assume.assumeTrue("APM_IT_PG_URL names no PostgreSQL server", url != null && !url.isEmpty());
        List<String> spans = spans(run("Jdbc", null, url));
        // The spans carry the URL as passed, query string included.
        String pg = "2 " + url + " ";
        assertEquals(spans.get(spans.size() - 1), pg + "[]", spans.get(0));
        assertEquals(pg + "[\"create table person(id int, name varchar(20))\"]", spans.get(1));
        assertEquals(pg + "[\"insert into person values(5,'ann')\",\"insert into person values(6,'bob')\"]", spans.get(2));
        assertEquals(pg + "[\"update person set name='cy' where id=7\"]", spans.get(3));
        assertEquals(pg + "[\"select name from person where id=5\"]", spans.get(4));
        // PGSimpleDataSource inherits getConnection from BaseDataSource, no DataSource: DriverManager's span with the
        // URL the driver builds stands for it
        assertTrue(spans.get(6), spans.get(6).matches("2 jdbc:postgresql://127\\.0\\.0\\.1:\\d+/\\S+ \\[\\]"));
    }

    /**
     * Run twice: the dates of the first trace, which the bootstrap-defined JSON writer cannot write as java.sql types
     * on 9+, arrive as on Java 8 and do not stop the second trace.
     */
    @Test
    public void selectValuesReadByIndexAndByLabelInUamMode() throws Exception {
        // Two H2 passes give two traces, and each is checked the same way.
        List<String> traces = run("Jdbc", "{\"applicationType\": \"UAM\"}", "jdbc:h2:mem:t", "jdbc:h2:mem:t")
                .lines("JavaTraceData");
        assertEquals(traces.toString(), 2, traces.size());
        for (String trace : traces) {
            // Both names read from column 1, one by index and one by label, appear in one result
            // entry with the SQL that produced them.
            assertTrue(trace, trace.contains("{\"result\":{\"PERSON#NAME#1\":[\"ann\",\"bob\"]},"
                    + "\"sql\":\"select name from person order by id\"}"));
            // Each key carries a type tag and the column index; the timestamp is expected as epoch
            // milliseconds from Timestamp.valueOf, which reads the literal in this JVM's time
            // zone.
            for (String value : new String[] {"\"#D#1\":[\"2020-01-02\"]", "\"#T#2\":[\"10:11:12\"]",
                    "\"#TS#3\":[" + Timestamp.valueOf("2020-01-02 10:11:12").getTime() + "]", "\"#O#4\":[\"2020-01-03\"]"}) {
                assertTrue(trace, trace.contains(value));
            }
        }
    }

    @Test
    public void connectionCountsAreReportedEmptyWhileTheirAdvicesAreDisabled() throws Exception {
        // With jvmDelay 0, at least one JavaManagementData record must arrive, and its first must
        // carry empty connection and leak arrays.
        List<String> reports = run("Jdbc", "{\"jvmDelay\": 0}").lines("JavaManagementData");
        assertTrue(reports.size() > 0);
        assertTrue(reports.get(0), reports.get(0).contains(
                "\"databaseConnectionMessage\":{\"databaseConnectionMessageArray\":[],\"leakSuspicious\":[]}"));
    }

    @Test
    public void jedisCommands() throws Exception {
        List<String> spans = spans(run("Redis", null));
        // The Redis port is chosen at run time, so it is matched with \d+; the command name is the
        // only sqls entry.
        assertTrue(spans.get(0), spans.get(0).matches("4 redis://127\\.0\\.0\\.1:\\d+ \\[\"set\"\\]"));
        assertTrue(spans.get(1), spans.get(1).matches("4 redis://127\\.0\\.0\\.1:\\d+ \\[\"get\"\\]"));
    }

    @Test
    public void mongoBulkWriteAndFind() throws Exception {
        List<String> spans = spans(run("Mongo", null));
        // The insert span holds the document text and Filter:null; the find span lists its filter,
        // modifiers, projection and sort.
        assertTrue(spans.get(0), spans.get(0).matches("3 mongo://127\\.0\\.0\\.1:\\d+/test\\.items "
                + "\\[\"Operation:Insert;Ducument:\\{ \\\\\"x\\\\\" : 1, .*;Filter:null\"\\]"));
        assertTrue(spans.get(1), spans.get(1).matches("3 mongo://127\\.0\\.0\\.1:\\d+/test\\.items "
                + "\\[\"Operation:FindOperation;Filter:\\{ \\\\\"x\\\\\" : 1 \\};Modifiers:null;Projection:null;Sort:null\"\\]"));
    }

    @Test
    public void cassandraCql() throws Exception {
        List<String> spans = spans(run("Cassandra", null));
        // Cassandra spans have no url; the prepared query shows its text and the batch shows its
        // one inner statement.
        assertEquals("12 null [\"select * from ks.t\"]", spans.get(0));
        assertEquals("12 null [\"select a from ks.t\"]", spans.get(1));
        assertEquals("12 null [\"insert into ks.t (a) values (1)\"]", spans.get(2));
    }

    @Test
    public void elasticsearchIndexGetDeleteAndSearch() throws Exception {
        List<String> spans = spans(run("Elastic", null));
        // Each request's text is recorded although the request itself then fails for want of a
        // node.
        assertEquals("13 null [\"index {[idx][_doc][1], source[{\\\"a\\\":1}]}\"]", spans.get(0));
        assertEquals("13 null [\"get [idx][_doc][1]: routing [null]\"]", spans.get(1));
        assertEquals("13 null [\"delete {[idx][_doc][1]}\"]", spans.get(2));
        assertEquals("13 null [\"{\\\"term\\\":{\\\"a\\\":{\\\"value\\\":1,\\\"boost\\\":1.0}}}\"]", spans.get(3));
    }

    @Test
    public void memcachedCommands() throws Exception {
        List<String> spans = spans(run("Memcached", null));
        // Set shows key and value, Get only the key.
        assertEquals("14 null [\"Set [key=k,value=v]\"]", spans.get(0));
        assertEquals("14 null [\"Get [key=k]\"]", spans.get(1));
    }
}
