/*
 * Records connections handed out by DataSource and Tomcat pool DataSourceProxy getConnection
 * methods inside a transaction. onException raises the per-thread inProgress flag, which
 * ConnectionCloseAdvice reads to ignore closes made during the call. onExit reads the returned
 * connection's url and passes it with the transaction's operation name to
 * ConnectionRecorder.recordConnection. Every path through onExit on a non-pool thread lowers the
 * flag again. Threads of com.mchange async runners skip both hooks and never touch the flag.
 */
package org.pelnolor.apm.agent.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.pelnolor.apm.agent.database.ConnectionRecorder;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = {AccessLevel.PUBLIC, AccessLevel.ALL},
        matchClasses = {"javax.sql.DataSource+", "org.apache.tomcat.jdbc.pool.DataSourceProxy+"},
        matchMethods = "getConnection",
        matchParams = "(..)",
        nest = true, type = ApplicationType.APM, disable = true)
public class DataSourceConnectionAdvice implements FullAdvice, DatabaseType {

    private static final AgentLogger LOGGER = LoggerFactory.getLogger(DataSourceConnectionAdvice.class);
    private final SpanFlags adviceConfig;
    // Package-visible so ConnectionCloseAdvice can read it; BooleanThreadLocal makes it FALSE on
    // each thread until set.
    static ThreadLocal inProgress = new BooleanThreadLocal();

    public DataSourceConnectionAdvice() {
        // Only getConnection's return value is needed, not the DataSource.
        adviceConfig = new SpanFlags().withReturnObject();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        if (this.isPoolThread()) {
            return;
        }
        inProgress.set(Boolean.TRUE);
    }

    @Override
    public void onExit(JoinPoint exitPoint) {
        if (this.isPoolThread()) {
            return;
        }
        // A null return is logged and the flag is lowered without recording.
        Connection connection = (Connection) exitPoint.getReturnObject();
        if (connection == null) {
            LOGGER.warn("connection is null.");
            inProgress.set(Boolean.FALSE);
            return;
        }
        // Without a transaction there is no operation name to attach, so the flag is lowered and
        // nothing is recorded.
        Transaction transaction = Transaction.getCurrent();
        if(null == transaction){
            LOGGER.warn("transaction is null");
            inProgress.set(Boolean.FALSE);
            return;
        }

        // record info during alloc timeline
        String operationName = transaction.getOperationName();

        String url;
        try {
            // A metadata failure skips recording, but the finally block still lowers the flag so
            // later closes on this thread are not wrongly ignored.
            url = connection.getMetaData().getURL();
            ConnectionRecorder.recordConnection(operationName, url, connection);
        } catch (SQLException e) {
            LOGGER.error("Get database url failed.", e);
        } finally {
            inProgress.set(Boolean.FALSE);
        }
    }

    private boolean isPoolThread() {
        // Same check as ConnectionCloseAdvice: toString() of the thread's class starts with "class
        // " followed by the binary name.
        String thread = Thread.currentThread().getClass().toString();
        if (thread.startsWith("class com.mchange.v2.async.ThreadPoolAsynchronousRunner$PoolThread")) {
            return true;
        } else if (thread.startsWith("class com.mchange.v2.async.ThreadPerTaskAsynchronousRunner$TaskThread")) {
            return true;
        }
        return false;
    }

    @Override
    public SpanFlags getFlags() {
        return adviceConfig;
    }
}
