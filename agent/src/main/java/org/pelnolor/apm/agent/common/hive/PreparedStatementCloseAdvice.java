/*
 * Removes the SQL that was registered for a prepared statement once its close call returns, so a
 * closed statement leaves nothing behind in StatementRegistry. Unlike the other statement advices,
 * it does not check for a current transaction, so removal happens on any thread.
 */
package org.pelnolor.apm.agent.common.hive;

import java.sql.PreparedStatement;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.StatementRegistry;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Matches close on any Statement, but only PreparedStatement instances have their registered SQL
 * removed, so the registry keeps no entries for closed prepared statements.
 */
@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "java.sql.Statement+",
        matchMethods = "close",
        matchParams = {"(..)"})
public class PreparedStatementCloseAdvice implements ExitAdvice, DatabaseType {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(PreparedStatementCloseAdvice.class);

    // Both flags are needed: onExit reads the target through getThat and the signature for the
    // debug log.
    private final SpanFlags pointCut = new SpanFlags().withSignature().withThat();

    @Override
    public void onExit(JoinPoint jp) {
        Object that = jp.getThat();
        if (that instanceof PreparedStatement) {
            StatementRegistry.removeSql(that);
            if (AgentConfig.isDebugLogEnabled()) {
                // The signature description is read only for this debug line.
                LOGGER.debug("Remove prestatement: {}", jp.getSignature().getDescription());
            }
        }
    }

    @Override
    public SpanFlags getFlags() {
        return pointCut;
    }
}
