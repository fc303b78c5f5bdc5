/*
 * Drives the JDBC advices with hand-built join points to check how SQL text is assembled and
 * captured. prepare registers SQL under a shared statement object, bind feeds setter calls against
 * it, and batch and execute calls then read what was stored. Result-set capture runs through
 * SelectResultCollector's holder, using a proxy ResultSet whose row number the test moves by hand.
 */
package org.pelnolor.apm.agent.common.hive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.pelnolor.apm.agent.common.context.SelectResult;
import org.pelnolor.apm.agent.common.context.SelectResultCollector;
import org.pelnolor.apm.agent.common.context.SelectResultContext;
import org.pelnolor.apm.agent.common.context.StatementRegistry;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.instrument.aspect.advice.JoinPointImpl;

/**
 * The SQL text with bound values and batch collection, and the limits on captured rows and result sets.
 */
public class JdbcRulesTest {

    /**
     * Identity key under which the prepared SQL, bound values and batch entries are stored.
     */
    private final Object statement = new Object();

    @Before
    public void startTransaction() {
        // Each test runs inside a started transaction on the test thread.
        Transaction.start(1L, 0L, "run", null, null, "tid");
    }

    /**
     * Builds a join point for a call named name on that, with arg0 set to the first argument or
     * null when there is none.
     */
    private static JoinPointImpl call(String name, Object that, Object... args) {
        JoinPointImpl jp = new JoinPointImpl(new MethodSignature(Opcodes.ACC_PUBLIC, "db/Statement", name, "()V", null), 0);
        jp.setThat(that);
        jp.setArgs(args);
        jp.setArg0(args.length > 0 ? args[0] : null);
        return jp;
    }

    /**
     * Mimics prepareStatement returning the shared statement object, so its SQL is registered
     * under that object.
     */
    private void prepare(String sql) {
        JoinPointImpl prepare = call("prepareStatement", null, sql);
        prepare.setReturnObject(statement);
        new PrepareStatementAdvice().onExit(prepare);
    }

    /**
     * Arguments follow the JDBC setter order: parameter index, then value, e.g. ("setInt", 1, 5).
     */
    private void bind(String setter, Object... indexAndValue) {
        new SetParameterAdvice().onExit(call(setter, statement, indexAndValue));
    }

    @Test
    public void boundValuesReplaceTheMarksInPositionOrderAndAreClearedAfterUse() {
        // Binding happens out of order (index 2, then 1, then 3) to show that marks are filled by
        // index, not by call order.
        prepare("insert into person values(?,?,?) -- ok");
        bind("setString", 2, "ann");
        bind("setInt", 1, 5);
        // setNull with type code 12 renders as the literal null.
        bind("setNull", 3, 12);
        assertEquals("insert into person values(5,'ann',null) -- ok", StatementRegistry.getAndClearSql(statement));
        // After getAndClearSql the bound values are gone and each mark shows as #apm#, while the
        // trailing comment text stays intact.
        assertEquals("insert into person values(#apm#,#apm#,#apm#) -- ok", StatementRegistry.getSql(statement));
    }

    @Test
    public void aBatchSpanTakesEveryAddedStatementOnceInOrder() {
        prepare("insert into person values(?)");
        bind("setInt", 1, 5);
        new AddBatchAdvice().onExit(call("addBatch", statement));
        bind("setInt", 1, 6);
        new AddBatchAdvice().onExit(call("addBatch", statement));
        new StatementAddBatchAdvice().onExit(call("addBatch", statement, "delete from person"));
        HttpClientMessage span = new HttpClientMessage(MessageType.JDBCMessage, "db.Statement", "executeBatch", "");
        new HiveStatementInterceptor().addArgs(call("executeBatch", statement), span);
        assertEquals(Arrays.asList("insert into person values(5)", "insert into person values(6)", "delete from person"),
                span.getSqls());
        span = new HttpClientMessage(MessageType.JDBCMessage, "db.Statement", "executeBatch", "");
        new HiveStatementInterceptor().addArgs(call("executeBatch", statement), span);
        assertEquals(Collections.emptyList(), span.getSqls());
    }

    /**
     * getRow reads row[0], so the test can move the cursor. Any other method returns the identity
     * hash, which is what hashCode needs for the proxy to serve as a map key; equals compares by
     * identity.
     */
    private static ResultSet resultSet(final int[] row) {
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] {ResultSet.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("getRow".equals(method.getName())) {
                            return Integer.valueOf(row[0]);
                        }
                        return "equals".equals(method.getName()) ? Boolean.valueOf(proxy == args[0])
                                : Integer.valueOf(System.identityHashCode(proxy));
                    }
                });
    }

    @Test
    public void rowsPastResultsetMaxAndResultSetsPastSqlSelectMaxAreNotCaptured() {
        // Starts from an empty holder, so result sets from earlier tests do not count toward the
        // limit.
        SelectResultCollector.clearHolder();
        SelectResultContext holder = SelectResultCollector.getHolder();
        int[] row = {1};
        ResultSet rs = resultSet(row);
        SelectResult result = new SelectResult("select name from person", 1);
        // Maps column index 1 to the key under which its values are collected.
        result.getParamMap().put(Integer.valueOf(1), "PERSON#NAME#1");
        holder.addSelectResult(rs, result);
        JoinPointImpl get = call("getString", rs, Integer.valueOf(1));
        get.setReturnObject("ann");
        new ResultSetGetAdvice().onExit(get);
        // Row 101 lies past the row maximum, so "zed" is dropped, only "ann" is kept, and the
        // result is marked ready.
        row[0] = 101;
        get.setReturnObject("zed");
        new ResultSetGetAdvice().onExit(get);
        assertEquals(Collections.singletonList("ann"), result.getResult().get("PERSON#NAME#1"));
        assertTrue(result.isResultReady());

        // The holder already has one entry, and each new proxy is a distinct key; of the ten
        // added, only those that bring it to ten entries are kept.
        for (int i = 0; i < 10; i++) {
            holder.addSelectResult(resultSet(row), new SelectResult("select " + i, 1));
        }
        assertEquals(10, holder.getSqlResultMap().size());
    }
}
