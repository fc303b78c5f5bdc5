/*
 * Records the address list handed to the Cassandra driver's Cluster constructor as a single
 * instruction on a Cassandra-typed message. The constructor asks for argument 1 to be captured.
 * createMessage builds the message from the method signature, and addArgs then adds the trimmed
 * text of that argument to it.
 */
package org.pelnolor.apm.extension.database;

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

@AdvicePointCut(
        matchClasses = "com.datastax.driver.core.Cluster",
        matchMethods = "Cluster",
        matchParams = "(java.lang.String,java.util.List,com.datastax.driver.core.Configuration,java.util.Collection)",
        type = ApplicationType.APM
)
public class CassandraClusterInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    public CassandraClusterInterceptor() {
        // Argument 1 is the zero-based second constructor parameter, the List, which addArgs reads
        // through getArg1, so the two must stay in step.
        this.getFlags().withArg1();
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.CassandraMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        List<String> instructions = new ArrayList<>();
        // Drops the first and last character of the List's text, so "[a, b]" is stored as "a, b".
        instructions.add(joinPoint.getArg1().toString().substring(1,joinPoint.getArg1().toString().length()-1));
        ((HttpClientMessage)link).addSqls(instructions);
    }


}
