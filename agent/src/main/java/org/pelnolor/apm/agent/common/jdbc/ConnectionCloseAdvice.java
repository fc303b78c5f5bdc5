/*
 * Records connection closes inside a transaction by hooking close() on java.sql.Connection
 * implementations and on a WebLogic pool connection class. The hook runs in two steps on one
 * thread. onException saves the connection's url in closingUrl, and onExit takes it out and passes
 * it to ConnectionRecorder.recordClose with the transaction's operation name. Both steps skip
 * com.mchange async runner threads and closes made while DataSourceConnectionAdvice has its
 * per-thread inProgress flag set, so only application-level closes are recorded.
 */
package org.pelnolor.apm.agent.common.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.pelnolor.apm.agent.database.ConnectionRecorder;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.ProbeMarker;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchReturnTypes = "void",
        matchClasses = {"java.sql.Connection+", "weblogic.jdbc.wrapper.PoolConnection"},
        matchMethods = "close",
        matchParams = {"(..)", "()"},
        nest = true, type = ApplicationType.APM, disable = true)
public class ConnectionCloseAdvice implements FullAdvice, ProbeMarker, DatabaseType {

    private static final AgentLogger LOGGER = LoggerFactory.getLogger(ConnectionCloseAdvice.class);
    private final SpanFlags adviceConfig;
    /**
     * The url of the connection this thread is closing, read before the close: drivers refuse
     * metadata once a connection is closed.
     */
    private static final ThreadLocal closingUrl = new ThreadLocal();

    public ConnectionCloseAdvice() {
        // Only the connection being closed is needed; close returns void.
        adviceConfig = new SpanFlags().withThat();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        // Clearing first means a url left from an earlier call on this thread can never be
        // reported for this one, even when a check below returns early.
        closingUrl.remove();
        Transaction transaction = Transaction.getCurrent();
        if(transaction == null){
            return;
        }

        if(isPoolThread()){
            return;
        }

        // inProgress is TRUE between the two hooks of a DataSource getConnection call on this
        // thread, so closes inside that call are not recorded.
        if(Boolean.TRUE == DataSourceConnectionAdvice.inProgress.get()){
            return;
        }
        Object connection = joinPoint.getThat();
        // Objects matched by class name that are not java.sql.Connection get no url, so onExit
        // records nothing for them.
        if(connection instanceof Connection){
            try {
                closingUrl.set(((Connection) connection).getMetaData().getURL());
            } catch (SQLException e) {
                LOGGER.error("Get database url failed.", e);
            }
        }
    }

    @Override
    public void onExit(JoinPoint exitPoint) {
        Transaction transaction = Transaction.getCurrent();
        if(transaction == null){
            return;
        }

        if(isPoolThread()){
            return;
        }

        if(Boolean.TRUE == DataSourceConnectionAdvice.inProgress.get()){
            return;
        }

        // Read and cleared together so the value is used at most once; a null url means
        // onException skipped or failed, and nothing is recorded.
        String url = (String) closingUrl.get();
        closingUrl.remove();
        // record info during close timeline
        String operationName = transaction.getOperationName();
        if(url != null){
            // The cast succeeds because a url is only saved for objects that are Connection
            // instances.
            ConnectionRecorder.recordClose(operationName, url, (Connection) exitPoint.getThat());
        }

    }

    private boolean isPoolThread() {
        // Class.toString() yields "class " plus the binary name, hence the "class " prefix on both
        // strings below.
        String thread = Thread.currentThread().getClass().toString();
        if(thread.startsWith( "class com.mchange.v2.async.ThreadPoolAsynchronousRunner$PoolThread")) {
            return true;
        }
        else if(thread.startsWith("class com.mchange.v2.async.ThreadPerTaskAsynchronousRunner$TaskThread")) {
            return true;
        }
        return false;
    }

    @Override
    public SpanFlags getFlags() {
        return adviceConfig;
    }
}
