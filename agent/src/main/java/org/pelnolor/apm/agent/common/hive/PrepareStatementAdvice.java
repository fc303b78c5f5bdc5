/*
 * Runs after public prepareCall or prepareStatement calls on a JDBC connection whose first
 * argument is a String, while a transaction is bound to the thread. It stores the SQL under the
 * returned statement object in StatementRegistry. SetParameterAdvice and AddBatchAdvice later look
 * that SQL up by the same statement.
 */
package org.pelnolor.apm.agent.common.hive;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.StatementRegistry;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "java.sql.Connection+",
        matchMethods = {"prepareCall", "prepareStatement"},
        matchParams = {"(java.lang.String..)"})
public class PrepareStatementAdvice implements ExitAdvice, DatabaseType {
    private final SpanFlags pointCut = new SpanFlags().withArg0().withReturnObject();

    @Override
    public void onExit(JoinPoint jp) {
        if (Transaction.getCurrent() == null) {
            return;
        }
        String sql = (String) jp.getArg0();
        // Each ? placeholder becomes the #apm# marker, so "where id = ?" is stored as "where id =
        // #apm#". The escape is needed because a bare ? is a regex quantifier.
        StatementRegistry.putSql(jp.getReturnObject(), sql.replaceAll("\\?", "#apm#"));
    }

    @Override
    public SpanFlags getFlags() {
        return this.pointCut;
    }
}
