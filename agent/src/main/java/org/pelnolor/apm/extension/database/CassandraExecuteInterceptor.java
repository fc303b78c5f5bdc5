package org.pelnolor.apm.extension.database;

import com.datastax.driver.core.RegularStatement;

import java.util.ArrayList;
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
 * Matches AbstractSession.execute(Statement). Each call records one instruction: the statement's
 * query text.
 */
@AdvicePointCut(
        matchClasses = "com.datastax.driver.core.AbstractSession",
        matchMethods = "execute",
        matchParams = "(com.datastax.driver.core.Statement)",
        type = ApplicationType.APM
)
public class CassandraExecuteInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    public CassandraExecuteInterceptor() {
        // Only the first argument is captured, because addArgs reads nothing else.
        this.getFlags().withMarkerLow();
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.CassandraMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        // The captured Statement is read as a RegularStatement so that its query string is
        // available.
        RegularStatement arg0 = (RegularStatement) joinPoint.getArg0();
        List<String> instructions = new ArrayList<>();
        instructions.add(arg0.getQueryString());
        ((HttpClientMessage) link).addSqls(instructions);
    }


}
