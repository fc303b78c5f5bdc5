/*
 * Runs after public set* calls on a JDBC prepared statement or PostgreSQL base statement whose
 * first parameter is an int, while a transaction is bound to the thread. It stores the bound value
 * as SQL-style text in StatementRegistry, under the statement object and the parameter index.
 * Those are the same statement objects PrepareStatementAdvice keyed the SQL by.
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
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = {"java.sql.PreparedStatement+", "org.postgresql.core.BaseStatement+"},
        matchMethods = "set*",
        matchParams = {"(int,..)"})
public class SetParameterAdvice implements ExitAdvice, DatabaseType {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(SetParameterAdvice.class);

    private final SpanFlags pointCut = new SpanFlags().withSignature().withThat().withArgs();

    @Override
    public void onExit(JoinPoint jp) {
        if (Transaction.getCurrent() == null) {
            return;
        }
        Object that = jp.getThat();
        Object[] args = jp.getArgs();

        // With fewer than two arguments there is no value to record, so the call is logged and
        // skipped.
        if (args.length < 2) {
            LOGGER.warn("args less than 2!");
            return;
        }

        // The index is cast to Integer below, so a null index is rejected first.
        if (args[0] == null) {
            LOGGER.warn("arg[0] is null!");
            return;
        }

        String methodName = jp.getSignature().getName();
        // setNull or any null value is stored as the text null, so setString(1, null) stores null
        // without quotes.
        if (("setNull".equals(methodName)) || (args[1] == null)) {
            StatementRegistry.putParam(that, (Integer) args[0], "null");
        } else if ("setString".equals(methodName) || "setDate".equals(methodName) || "setTimestamp".equals(methodName) || "setTime".equals(methodName)) {
            StatementRegistry.putParam(that, (Integer) args[0], "'" + args[1].toString() + "'");
        } else {
            // Other setters store the value's toString text, so setInt(3, 42) stores 42.
            StatementRegistry.putParam(that, (Integer) args[0], args[1].toString());
        }
    }

    @Override
    public SpanFlags getFlags() {
        return this.pointCut;
    }
}
