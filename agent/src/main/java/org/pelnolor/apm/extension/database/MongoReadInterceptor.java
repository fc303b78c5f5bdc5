package org.pelnolor.apm.extension.database;

import com.mongodb.Mongo;
import com.mongodb.MongoNamespace;
import com.mongodb.operation.AggregateOperation;
import com.mongodb.operation.FindOperation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.DatabaseType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.HttpClientMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
        matchClasses = "com.mongodb.Mongo",
        matchMethods = "execute",
        matchParams = "(com.mongodb.operation.ReadOperation,com.mongodb.ReadPreference)",
        type = ApplicationType.APM
)
public class MongoReadInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {

    private static final AgentLogger LOGGER = LoggerFactory.getLogger(MongoReadInterceptor.class);

    public MongoReadInterceptor() {
        // The Mongo instance supplies the host, and argument 0 is the read operation.
        this.getFlags().withThat().withArg0();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        Object arg0 = joinPoint.getArg0();
        // Other read operations skip the inherited onException.
        if (arg0 instanceof FindOperation || arg0 instanceof AggregateOperation) {
            super.onException(joinPoint);
        }
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.MongoDBMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }


    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        // This is computed before the type check, so it runs for every operation reaching addArgs.
        String host = ((Mongo) joinPoint.getThat()).getAddress().toString();

        Object arg0 = joinPoint.getArg0();
        // An operation of any other type adds neither a URL nor an instruction here.
        if (arg0 instanceof FindOperation) {
            logFind((FindOperation) arg0, host, (HttpClientMessage) link);
        } else if (arg0 instanceof AggregateOperation) {
            logAggregate((AggregateOperation) arg0, host, (HttpClientMessage) link);
        }
    }

    private void logFind(FindOperation findOperation, String host, HttpClientMessage link) {
        String namespace = findOperation.getNamespace().toString();
        String mongoUrl = "mongo://" + host + "/" + namespace;
        link.setUrl(mongoUrl);

        List<String> sql = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // A single line holds filter, modifiers, projection and sort; any part that is unset
        // prints as null.
        builder.append("Operation:FindOperation;Filter:").append(findOperation.getFilter()).append(";")
                .append("Modifiers:").append(findOperation.getModifiers()).append(";Projection:").append(findOperation.getProjection()).append(";Sort:")
                .append(findOperation.getSort());
        sql.add(builder.toString());
        link.addSqls(sql);

        if (AgentConfig.isDebugLogEnabled()) {
            LOGGER.debug("mongodb url:" + mongoUrl);
            LOGGER.debug("mongodb sql:" + builder.toString());
        }
    }

    private void logAggregate(AggregateOperation aggregateOperation, String host, HttpClientMessage link) {
        String namespace;
        Class aggregateClass = aggregateOperation.getClass();
        MongoNamespace name = null;
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses. If no
            // field named namespace is declared there, the lookup throws and is logged.
            Field declaredField = aggregateClass.getDeclaredField("namespace");
            declaredField.setAccessible(true);
            name = (MongoNamespace) declaredField.get(aggregateOperation);
        } catch (Exception e) {
            LOGGER.error("Reflect to get field[namespace] failed.", e);
        }
        // A failed lookup leaves the namespace "null" and the pipeline is still recorded.
        namespace = String.valueOf(name);
        String mongoUrl = "mongo://" + host + "/" + namespace;
        link.setUrl(mongoUrl);

        if (AgentConfig.isDebugLogEnabled()) {
            LOGGER.debug("mongodb url:" + mongoUrl);
        }
        List<String> sql = new ArrayList<>();
        // Each pipeline stage becomes its own entry, in pipeline order.
        List<Bson> pipeline = aggregateOperation.getPipeline();
        for (int i = 0; i < pipeline.size(); i++) {
            // A pipeline of a $match stage followed by a $group stage yields two entries, each
            // prefixed "Operation:AggregateOperation;Ducuments:".
            sql.add("Operation:AggregateOperation;Ducuments:" + pipeline.get(i).toString());
        }
        link.addSqls(sql);
    }


}
