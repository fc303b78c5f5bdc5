/*
 * Records the values an application reads from a JDBC result set into the SelectResult that
 * SelectResultCollector holds for that result set, one value list per column key. After each get*
 * call taking a column index or label, it finds the current row and skips rows past the configured
 * maximum, large objects and columns already read on that row. It then appends the returned value
 * to the column's list, padding with nulls so a value's list position matches its row. A getter
 * that throws records nothing; failures in this advice's own checks are logged and end the call.
 */
package org.pelnolor.apm.agent.common.hive;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.SelectResult;
import org.pelnolor.apm.agent.common.context.SelectResultCollector;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(nest = true,
        matchClasses = {"java.sql.ResultSet+"},
        matchMethods = {"get*"},
        matchParams = {"(int..)", "(java.lang.String..)"},
        type = ApplicationType.UAM,
        scope = "ignoreSql")
public class ResultSetGetAdvice implements FullAdvice, DatabaseType {
    private final SpanFlags pointCut;
    private static AgentLogger LOGGER = LoggerFactory.getLogger(ResultSetGetAdvice.class);

    // Only drivers whose result set class name starts with this prefix get the isClosed check
    // below.
    private final String sqlServerDriverPrefix = "com.microsoft.sqlserver.jdbc.";

    public ResultSetGetAdvice() {
        // Requests the three values onExit reads from the join point: the target, the first
        // argument and the return value.
        this.pointCut = new SpanFlags().withThat().withArg0().withReturnObject();
    }

    // A getter that throws leaves the collected results unchanged.
    @Override
    public void onException(JoinPoint jp) {
        // ignore
    }

    @Override
    public void onExit(JoinPoint jp) {
        ResultSet resultSet = (ResultSet) jp.getThat();
        // A result set with no SelectResult registered is not being captured, so the call ends
        // here.
        SelectResult selectResult = SelectResultCollector.getHolder().getSelectResult(resultSet);
        if (selectResult == null) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("ResultSet:{}, selectResult is null", resultSet);
            }
            return;
        }

        try {
            String className = resultSet.getClass().getName();
            // For these drivers a getter on a closed set records nothing; any exception while
            // checking also ends the call, logged as an error.
            if (className.startsWith(sqlServerDriverPrefix) && resultSet.isClosed()) {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOGGER.debug("ResultSet is closed");
                }
                return;
            }
        } catch (Exception e) {
            LOGGER.error("ResultSet check close failed.");
            return;
        }

        int currentRow = -1;
        try {
            // JDBC numbers rows from 1 and returns 0 when there is no current row; -1 is never
            // used, because a failing getRow returns below.
            currentRow = resultSet.getRow();

            if (selectResult.getColumnMap().get(currentRow) == null) {
                // Creates the row's list of already captured column indexes, sized by the column
                // count. It is created before the limit check, so an over-limit row still gets an
                // entry.
                selectResult.getColumnMap().put(currentRow, new ArrayList(selectResult.getColumnCount()));
            }

            // With a maximum of 100, row 100 is still captured and row 101 marks the result ready
            // and records nothing.
            if (currentRow > AgentConfig.getResultsetMax()) {
                selectResult.setResultReady(true);
                if (AgentConfig.isDebugLogEnabled()) {
                    LOGGER.debug("selectResult is over flow:{}", selectResult.getSql());
                }
                return;
            }

            if (selectResult.getRowIndex() != currentRow) {
                selectResult.setRowIndex(currentRow);
            }
        } catch (SQLException e) {
            LOGGER.error("getRow error", e);
            return;
        }

        if (AgentConfig.isDebugLogEnabled()) {
            LOGGER.debug("get the resultset:" + resultSet);
        }

        Object returnObject = jp.getReturnObject();
        // Arrays, streams, readers, LOBs, SQLXML and Ref values are not recorded.
        if (isLargeObject(returnObject)) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("this object need to filter:" + returnObject);
            }
            return;
        }
        Object column = jp.getArg0();
        // Stays 0 when column is neither a label nor an index, and 0 is rejected below; JDBC columns
        // start at 1.
        Integer columnIndex = Integer.valueOf(0);

        if ((column instanceof String)) {
            // A label is turned into its index through the meta map; a label missing from the map
            // gives null.
            columnIndex = (Integer) selectResult.getResultMetaMap().get(column);
        } else if ((column instanceof Integer)) {
            columnIndex = (Integer) column;
        }
        // Null can come only from the label lookup, since an Integer argument is never null here.
        if (columnIndex == null) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("columnIndex is null");
            }
            return;
        }
        if ((columnIndex.intValue() == 0)) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("columnIndex is 0");
            }
            return;
        }
        // Each column is recorded at most once per row, so reading column 2 twice on row 3 keeps
        // only the first value.
        if (((List) selectResult.getColumnMap().get(currentRow)).contains(columnIndex)) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug("columnIndex or row is repeated");
            }
            return;
        }
        // Key under which this column's values are collected across rows, looked up from the
        // index.
        String str = (String) selectResult.getParamMap().get(columnIndex);

        if (selectResult.getResult().get(str) == null) {
            selectResult.getResult().put(str, new ArrayList());
        }

        // Pads the list with nulls to currentRow - 1 entries so the value lands at position
        // currentRow - 1. If row 4 is the first read of this column, three nulls come before it.
        if (((List) selectResult.getResult().get(str)).size() < currentRow - 1) {
            while (((List) selectResult.getResult().get(str)).size() < currentRow - 1) {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOGGER.debug("add null in {}", str);
                }
                ((List) selectResult.getResult().get(str)).add(null);
            }
        }

        // The JSON writer is defined by the bootstrap loader, which cannot see java.sql on Java 9+, so
        // date values are stored as it writes them on Java 8: a Date at local midnight and a Time
        // within the first day as their text, anything else as its milliseconds.
        if (returnObject instanceof java.util.Date) {
            long millis = ((java.util.Date) returnObject).getTime();
            // With a UTC default zone, a java.sql.Date at 86400000 ms leaves a zero remainder and
            // is stored as its text. A Timestamp or plain java.util.Date always becomes a Long,
            // since only Date and Time are tested.
            returnObject = (returnObject instanceof java.sql.Date && (millis + TimeZone.getDefault().getOffset(millis)) % 86400000L == 0)
                    || (returnObject instanceof java.sql.Time && millis < 86400000L) ? returnObject.toString() : (Object) Long.valueOf(millis);
        }
        ((List) selectResult.getResult().get(str)).add(returnObject);
        ((List) selectResult.getColumnMap().get(currentRow)).add(columnIndex);
        if (AgentConfig.isDebugLogEnabled())
            LOGGER.debug("currentRow:{},get the index:{},label:{}", Integer.valueOf(currentRow), columnIndex, str);
    }

    // A null value matches none of these types and returns false, so it is recorded like any other
    // value.
    private boolean isLargeObject(Object o) {
        if ((o instanceof Array))
            return true;
        if ((o instanceof InputStream))
            return true;
        if ((o instanceof Blob))
            return true;
        if ((o instanceof Reader))
            return true;
        if ((o instanceof Clob))
            return true;
        if ((o instanceof NClob))
            return true;
        if ((o instanceof SQLXML))
            return true;
        if ((o instanceof Ref)) {
            return true;
        }
        return false;
    }

    @Override
    public SpanFlags getFlags() {
        return this.pointCut;
    }
}
