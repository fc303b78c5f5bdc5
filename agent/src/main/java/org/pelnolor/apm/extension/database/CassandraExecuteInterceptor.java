/*
 * Turns the Statement passed to the session's execute call into a list of query strings and
 * attaches them to a Cassandra-typed message. The constructor requests the first argument, and
 * createMessage builds the message from the method signature. addArgs unwraps batches, resolves
 * each bound statement to the text it was prepared from, and hands the list to addSqls in one
 * call.
 */
package org.pelnolor.apm.extension.database;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.Statement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

/**
 * Matches AbstractSession.execute(Statement). Each call records the query text of the statement,
 * or of each statement in a batch.
 */
@AdvicePointCut(
        matchClasses = "com.datastax.driver.core.AbstractSession",
        matchMethods = "execute",
        matchParams = "(com.datastax.driver.core.Statement)",
        type = ApplicationType.APM
)
public class CassandraExecuteInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    public CassandraExecuteInterceptor() {
        // Argument 0 is the Statement that addArgs reads through getArg0.
        this.getFlags().withArg0();
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.CassandraMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        // A batch records each statement it holds, and a bound statement the query string it was
        // prepared from; any other kind of statement records nothing.
        Statement arg0 = (Statement) joinPoint.getArg0();
        // A lone statement is wrapped as a one-element collection so it shares the loop with
        // batches. A batch holding three regular statements yields three strings, in the order
        // getStatements returns them.
        Collection statements = arg0 instanceof BatchStatement ? ((BatchStatement) arg0).getStatements() : Collections.singleton(arg0);
        List<String> instructions = new ArrayList<>();
        for (Object statement : statements) {
            if (statement instanceof BoundStatement) {
                // This records the prepared text with its bind markers, not the values bound for
                // this call.
                instructions.add(((BoundStatement) statement).preparedStatement().getQueryString());
            } else if (statement instanceof RegularStatement) {
                // The check order matters only for a statement that is both kinds; such a
                // statement is handled as bound.
                instructions.add(((RegularStatement) statement).getQueryString());
            }
        }
        ((HttpClientMessage) link).addSqls(instructions);
    }


}
