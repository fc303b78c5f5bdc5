/*
 * Traces public execute* calls on Statement types: it records the SQL of each call on a
 * JDBCMessage HttpClientMessage. When the configured application type is not APM, it also
 * registers query results, with column metadata, in SelectResultCollector's holder. That metadata
 * is cached in StatementMetaCache under a normalised SQL prefix. Batch executions take their SQL
 * from the per-thread ThreadStringList and empty it afterwards. Pending per-statement SQL comes
 * from StatementRegistry and is cleared on read. onException checks the SQL against a list of
 * housekeeping statements. Ignored SQL makes it claim the "ignoreSql" claim with the shared LOCK
 * token. Otherwise it releases that claim and pushes a message carrying the connection URL onto
 * the current Transaction.
 */
package org.pelnolor.apm.agent.common.hive;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.SelectResultCollector;
import org.pelnolor.apm.agent.common.context.SelectResultContext;
import org.pelnolor.apm.agent.common.context.SelectResult;
import org.pelnolor.apm.agent.common.context.StatementMeta;
import org.pelnolor.apm.agent.common.context.StatementMetaCache;
import org.pelnolor.apm.agent.common.context.StatementRegistry;
import org.pelnolor.apm.agent.common.context.ThreadStringList;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
        matchModifiers = {AccessLevel.PUBLIC},
        matchClasses = "java.sql.Statement+",
        matchMethods = "execute*",
        matchParams = "(..)",
        nest = true
)
public final class HiveStatementInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    private static final AgentLogger LOG = LoggerFactory.getLogger(HiveStatementInterceptor.class);
    // One static token shared by all instances, passed to both claim and release of the
    // "ignoreSql" claim.
    private static final Object LOCK = new Object();
    private static final String HIVE_DRIVER_NAME = "hive jdbc";
    private static final Pattern SQL_COMMENT_PATTERN = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
    // The word boundaries keep "nowhere" or "whereby" from being taken as the WHERE keyword when
    // cutting the cache key.
    private static final Pattern WHERE_PATTERN = Pattern.compile("\\bwhere\\b");
    // Prefixes are matched against already lowercased SQL; both the one-space and two-space forms
    // of "select @@" are listed.
    private static final List IGNORED_SQL_PREFIXES = Arrays.asList("select @@", "select  @@", "show ", "set autocommit", "set character_set_results", "set names");
    // Read once when the class is initialised, so the application type seen here is fixed for the
    // class's lifetime.
    private static final boolean NOT_APM_AGENT = !ApplicationType.APM.equals(AgentConfig.getApplicationType());


    public HiveStatementInterceptor() {
        // Each flag matches a value read below: the statement, its arguments, the exception path
        // and the return object.
        getFlags().withThat().withArgs().withException().withReturnObject();
    }

    // Driver and session housekeeping statements that are not traced
    private static boolean isIgnoredSql(String lowerCaseSql) {
        if(lowerCaseSql.startsWith("/*")){
            lowerCaseSql = SQL_COMMENT_PATTERN.matcher(lowerCaseSql).replaceAll("").trim();
        }

        Iterator iterator = IGNORED_SQL_PREFIXES.iterator();

        String prefix;
        // The loop returns true at the first matching prefix. If no prefix matches, the SQL is
        // ignored only when it is exactly "select 1", so "select 1 from dual" is traced.
        do {
            if(!iterator.hasNext()){
                return "select 1".equals(lowerCaseSql);
            }

            prefix = (String)iterator.next();
        } while(!lowerCaseSql.startsWith(prefix));

        return true;
    }

    @Override
    public void onException(JoinPoint point) {
        Transaction transaction = Transaction.getCurrent();
        // Without a current transaction nothing is recorded and the "ignoreSql" claim is left as
        // it was.
        if(transaction == null){
            return;
        }

        boolean ignoreSql = false;
        Object[] args = point.getArgs();
        // The SQL comes from the first argument only; calls with no arguments, such as
        // executeBatch(), are never treated as ignored.
        if(args != null && args.length > 0 && args[0] != null){
            String sql = args[0].toString().toLowerCase();
            if(isIgnoredSql(sql)){
                ignoreSql = true;
            }
        }

        if(ignoreSql){
            AspectDefinitionRegistry.getClaim("ignoreSql").currentClaim().claim(LOCK);
        } else {
            // The claim is released before the connection checks, so it is released even when the
            // method returns early below.
            AspectDefinitionRegistry.getClaim("ignoreSql").currentClaim().release(LOCK);
            Statement stmt = (Statement)point.getThat();

            Connection connection;
            try {
                connection = stmt.getConnection();
                // A missing or closed connection returns before any message is created or pushed.
                if(connection == null){
                    return;
                }

                if(connection.isClosed()){
                    return;
                }

                MethodSignature signature = point.getSignature();
                HttpClientMessage message = new HttpClientMessage(MessageType.JDBCMessage, signature.getOwner(), signature.getName(), signature.getDescription());
                // The message is set as the join point's link before it is pushed, so later stages
                // of this call see the same object.
                point.setLink(message);
                transaction.pushMessage(message);

                // Only non-Hive connections get a URL and the unfinished flag; Hive messages are
                // pushed without either.
                if(!isHiveConnection(connection)){
                    String url = connection.getMetaData().getURL();
                    if(AgentConfig.isDebugLogEnabled()){
                        LOG.debug("Get db url: {}", url);
                    }

                    message.setUrl(url);
                    message.setFinished(false);
                }
            } catch (SQLException e) {
                LOG.error("statement or connection is null or closed", e);
                return;
            }
        }

    }

    @Override
    public Link createMessage(MethodSignature signature) {
        return new HttpClientMessage(MessageType.JDBCMessage, signature.getOwner(), signature.getName(), signature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint point, Link link) {
        HttpClientMessage message = (HttpClientMessage)link;
        String name = point.getSignature().getName();
        // Names starting with "executeBatch", or exactly "executeLargeBatch", take the batch
        // branch at the end; every other name goes to the single-statement path.
        if (!name.startsWith("executeBatch") && !"executeLargeBatch".equals(name)) {
            if (name.contains("execute")) {
                Object resultSet = null;
                // SQL registered earlier for this statement is read and cleared, so it is not
                // reported again on a later call. When the call has arguments, the first argument
                // is added as well and replaces that SQL for the result handling below.
                Object sql = StatementRegistry.getAndClearSql(point.getThat());
                message.addSql((String)sql);
                Object[] args = point.getArgs();
                String sqlText;
                if(args != null && args.length > 0){
                    sqlText = args[0].toString();
                    message.addSql(sqlText);
                    if(AgentConfig.isDebugLogEnabled()){
                        LOG.debug(name + ":" + sqlText);
                    }
                    sql = sqlText;
                }

                // Result-set collection runs only when the agent's application type is not APM.
                if (NOT_APM_AGENT) {
                    if(AgentConfig.isDebugLogEnabled()){
                        LOG.debug("get sql : " + sql);
                    }

                    // Only executeQuery and a true result from execute yield a result set.
                    // executeUpdate and similar calls leave it null, so nothing is collected for
                    // them.
                    if ("executeQuery".equals(name)) {
                        resultSet = (ResultSet)point.getReturnObject();
                    } else if ("execute".equals(name)) {
                        Statement statement = (Statement)point.getThat();
                        Boolean hasResultSet = (Boolean)point.getReturnObject();
                        if (hasResultSet != null && hasResultSet.booleanValue()) {
                            try {
                                resultSet = statement.getResultSet();
                            } catch (SQLException e) {
                                LOG.error("getResultSet error", e);
                            }
                        }
                    }

                    if (resultSet != null && sql != null) {
                        SelectResultContext holder = SelectResultCollector.getHolder();
                        // The same ResultSet object registered twice stops here; repeated SQL
                        // text, by contrast, is only logged and still processed.
                        if (holder.containsResultSet((ResultSet)resultSet)) {
                            if(AgentConfig.isDebugLogEnabled()){
                                LOG.debug("resultSet is repeated :{}", resultSet);
                            }

                            return;
                        }

                        if (holder.containsSql((String)sql) && AgentConfig.isDebugLogEnabled()) {
                            LOG.debug("sql is repeated:{}", sql);
                        }

                        // Cache key: comments removed, trimmed, lowercased and cut before the
                        // first word "where". "SELECT a FROM t WHERE id=1" and "... id=2" both give
                        // "select a from t ", so they share column metadata.
                        sqlText = SQL_COMMENT_PATTERN.matcher((CharSequence)sql).replaceAll("").trim().toLowerCase();
                        if (sqlText.startsWith("select")) {
                            String key = WHERE_PATTERN.split(sqlText, 2)[0];
                            StatementMeta meta = StatementMetaCache.get(key);
                            // On a cache hit the cached count and maps are reused with the current
                            // SQL text, and the result-set metadata is not read.
                            if (meta != null) {
                                holder.addSelectResult((ResultSet)resultSet, new SelectResult((String)sql, meta.getCount(), meta.getParamMap(), meta.getColumnMap()));
                                return;
                            }

                            try {
                                ResultSetMetaData resultSetMetaData = ((ResultSet)resultSet).getMetaData();
                                // Column metadata is read, cached and registered only while the
                                // message is not finished; otherwise this result set is not added
                                // to the holder.
                                if (!message.isFinished()) {
                                    int columnCount = resultSetMetaData.getColumnCount();
                                    SelectResult selectResult = new SelectResult((String)sql, columnCount);

                                    // JDBC columns are numbered from 1, so the loop covers 1
                                    // through columnCount inclusive.
                                    for(int i = 1; i <= columnCount; ++i) {
                                        String tableName = resultSetMetaData.getTableName(i);
                                        // Dots in the column name become "%#". For example, table
                                        // "t", column "a.b" at position 2 gives "t#a%#b#2" in the
                                        // param map, and the column label maps back to 2.
                                        String columnName = resultSetMetaData.getColumnName(i).replaceAll("\\.", "%#");
                                        String columnLabel = resultSetMetaData.getColumnLabel(i);
                                        String col = tableName + "#" + columnName + "#" + i;
                                        selectResult.getParamMap().put(Integer.valueOf(i), col);
                                        selectResult.getResultMetaMap().put(columnLabel, Integer.valueOf(i));
                                    }

                                    StatementMetaCache.put(key, new StatementMeta(columnCount, selectResult.getParamMap(), selectResult.getResultMetaMap()));
                                    if(AgentConfig.isDebugLogEnabled()){
                                        LOG.debug("add the resultset to ResultSetHolder:{}", resultSet);
                                        LOG.debug("columnCount:{}", Integer.valueOf(columnCount));
                                    }

                                    holder.addSelectResult((ResultSet)resultSet, selectResult);
                                }
                            } catch (SQLException e) {
                                // A metadata failure is logged; nothing is cached or added to the
                                // holder for this result set.
                                LOG.error(e);
                            }

                        }
                    }
                }
            }
        } else {
            // The per-thread list is copied onto the message and then cleared, so the next batch
            // on this thread starts empty. An empty list leaves the message without SQL.
            List sqlList = ThreadStringList.getList();
            if(sqlList.size() > 0){
                message.addSqls(sqlList);
                if(AgentConfig.isDebugLogEnabled()){
                    Iterator it_sql = sqlList.iterator();

                    while(it_sql.hasNext()) {
                        String sql = (String)it_sql.next();
                        if(AgentConfig.isDebugLogEnabled()){
                            LOG.debug("executeBatch:" + sql);
                        }
                    }
                }

                sqlList.clear();
            }
        }

    }

    // This is the same Hive test as in HiveConnectionInterceptor, static here, with an extra debug
    // line for non-Hive connections.
    private static boolean isHiveConnection(Connection connection) {
        try {
            DatabaseMetaData metadata = connection.getMetaData();
            if ("class org.apache.hive.jdbc.HiveDatabaseMetaData".equals(metadata.getClass().toString())) {
                return true;
            } else if ("class org.apache.commons.dbcp.DelegatingDatabaseMetaData".equals(metadata.getClass().toString()) && "hive jdbc".equals(metadata.getDriverName().toLowerCase())) {
                return true;
            } else {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOG.debug(" is not Hive Jdbc connection.");
                }

                return false;
            }
        } catch (Exception e) {
            // Any exception, including a null driver name, is logged with the connection's class
            // and treated as not Hive.
            LOG.error("Judge Hive Error,connection:" + connection.getClass().getName(), e);
            return false;
        }
    }
}
