/*
 * Appends the SQL string passed to a plain statement's addBatch to the thread's ThreadStringList.
 * That list is shared with AddBatchAdvice, and Transaction.finish clears it. Only the call's first
 * argument is captured; the statement itself is not needed.
 */
package org.pelnolor.apm.agent.common.hive;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.ThreadStringList;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Handles addBatch(String) on plain statements; unlike AddBatchAdvice it applies no ignored-prefix
 * filter.
 */
@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = {"java.sql.Statement+"},
        matchMethods = "addBatch",
        matchParams = {"(java.lang.String)"},
        nest = true)
public class StatementAddBatchAdvice implements FullAdvice, DatabaseType {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(StatementAddBatchAdvice.class);
    // Only arg0 is requested, since onExit reads nothing else from the join point.
    private final SpanFlags pointCut = new SpanFlags().withArg0();

    // Exceptions from addBatch are deliberately left unrecorded here.
    @Override
    public void onException(JoinPoint jp) {
        // ignore
    }

    @Override
    public void onExit(JoinPoint jp) {
        // Outside a transaction nothing is appended, so the list only grows between
        // Transaction.start and finish.
        if (Transaction.getCurrent() == null) {
            return;
        }
        // The SQL is recorded as passed, one entry per call.
        String str = jp.getArg0().toString();
        ThreadStringList.addString(str);
        if (AgentConfig.isDebugLogEnabled())
            LOGGER.debug("Batch sql:" + str);
    }

    @Override
    public SpanFlags getFlags() {
        return this.pointCut;
    }
}
