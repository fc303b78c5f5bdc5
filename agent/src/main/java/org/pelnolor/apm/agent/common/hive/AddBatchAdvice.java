/*
 * Runs after each public no-argument addBatch call on a JDBC prepared statement or PostgreSQL base
 * statement. It acts only while a transaction is bound to the thread. It takes the SQL text that
 * StatementRegistry holds for that statement object, which PrepareStatementAdvice stored. It
 * appends that text to the thread's string list unless the text begins with an ignored prefix.
 */
package org.pelnolor.apm.agent.common.hive;

import java.util.Arrays;
import java.util.List;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.StatementRegistry;
import org.pelnolor.apm.agent.common.context.ThreadStringList;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = {"java.sql.PreparedStatement+", "org.postgresql.core.BaseStatement+"},
        matchMethods = "addBatch",
        matchParams = {"()"})
public class AddBatchAdvice implements ExitAdvice, DatabaseType {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(AddBatchAdvice.class);
    private final SpanFlags pointCut = new SpanFlags().withThat();

    // Matching is case-sensitive and anchored at the start, so "select 1" is skipped but "SELECT
    // 1" is recorded.
    private static final List ignoredSqlPrefixes = Arrays.asList(new String[]{"select @@session", "show", "set autocommit", "set character_set_results", "set names", "select 1", "/*", "0", "4"});

    // Scans the prefixes in order and returns true on the first one the text starts with.
    private static boolean isIgnoredSql(String sql) {
        for (String str : (List<String>) ignoredSqlPrefixes)
            if (sql.startsWith(str))
                return true;
        return false;
    }

    @Override
    public void onExit(JoinPoint jp) {
        // With no transaction on this thread the method returns before touching the registry, so
        // the statement's entry stays in place.
        if (Transaction.getCurrent() == null)
            return;

        // The entry is keyed by the statement object; a null result means there is nothing to
        // record for it.
        String str = StatementRegistry.getAndClearSql(jp.getThat());
        if ((str != null) && (!isIgnoredSql(str))) {
            // Transaction.finish clears this list, so recorded batch text lasts only until the
            // current transaction ends.
            ThreadStringList.addString(str);
            if (AgentConfig.isDebugLogEnabled())
                LOGGER.debug("Batch sql:" + str);
        }
    }

    @Override
    public SpanFlags getFlags() {
        return this.pointCut;
    }
}
