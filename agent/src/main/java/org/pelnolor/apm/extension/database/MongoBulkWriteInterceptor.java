package org.pelnolor.apm.extension.database;

import com.mongodb.Mongo;
import com.mongodb.bulk.DeleteRequest;
import com.mongodb.bulk.InsertRequest;
import com.mongodb.bulk.UpdateRequest;
import com.mongodb.bulk.WriteRequest;
import com.mongodb.operation.MixedBulkWriteOperation;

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
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

@AdvicePointCut(
        matchClasses = "com.mongodb.Mongo",
        matchMethods = "execute",
        matchParams = "(com.mongodb.operation.WriteOperation)",
        type = ApplicationType.APM
)
public class MongoBulkWriteInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(MongoBulkWriteInterceptor.class);

    public MongoBulkWriteInterceptor() {
        // addArgs casts getThat to Mongo and getArg0 to MixedBulkWriteOperation, so both must be
        // captured.
        this.getFlags().withThat().withArg0();
    }

    @Override
    public void onException(JoinPoint joinPoint) {
        Object arg0 = joinPoint.getArg0();
        // Any other WriteOperation skips the inherited onException entirely.
        if (arg0 instanceof MixedBulkWriteOperation) {
            super.onException(joinPoint);
        }
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.MongoDBMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }


    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        MixedBulkWriteOperation arg0 = (MixedBulkWriteOperation) joinPoint.getArg0();
        Mongo mongo = (Mongo) joinPoint.getThat();
        String mongoUrl = "mongo://" + mongo.getAddress().toString() + "/" + arg0.getNamespace().toString();
        ((HttpClientMessage) link).setUrl(mongoUrl);
        if (AgentConfig.isDebugLogEnabled()) {
            LOGGER.debug("mongdb url:" + mongoUrl);
        }
        List<String> sql = new ArrayList<>();
        List<? extends WriteRequest> writeRequests = arg0.getWriteRequests();
        // Produces one entry per write request, in list order.
        for (int i = 0; i < writeRequests.size(); i++) {
            String operation;
            String document = null;
            String filter = null;
            WriteRequest writeRequest = writeRequests.get(i);
            if (writeRequest instanceof InsertRequest) {
                operation = "Insert";
                document = ((InsertRequest) writeRequest).getDocument().toString();
            } else if (writeRequest instanceof DeleteRequest) {
                operation = "Delete";
                filter = ((DeleteRequest) writeRequest).getFilter().toString();
            } else if (writeRequest instanceof UpdateRequest) {
                operation = "Update";
                document = ((UpdateRequest) writeRequest).getUpdate().toString();
                filter = ((UpdateRequest) writeRequest).getFilter().toString();
            } else {
                // An unrecognised request type still adds an entry,
                // "Operation:null;Ducument:null;Filter:null".
                operation = null;
            }

            StringBuilder builder = new StringBuilder();
            // Fields a request lacks print as null, so a delete gives
            // "Operation:Delete;Ducument:null;Filter:{...}".
            builder.append("Operation:").append(operation).append(";Ducument:").append(document).append(";Filter:").append(filter);
            sql.add(builder.toString());
        }

        ((HttpClientMessage) link).addSqls(sql);
    }

}
