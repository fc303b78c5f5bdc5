/*
 * Records the JDBC URL of each connection returned by the private DriverManager.getConnection
 * overloads whose parameters end in a ClassLoader or a Class. createMessage makes a JDBCMessage
 * HttpClientMessage from the method signature. addArgs then reads the returned Connection's
 * metadata URL into that message.
 */
package org.pelnolor.apm.agent.common.hive;

import java.sql.Connection;
import java.sql.SQLException;

import org.pelnolor.apm.agent.api.AccessLevel;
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
        matchModifiers = {AccessLevel.PRIVATE},
        matchClasses = "java.sql.DriverManager",
        matchMethods = "getConnection",
        matchParams = {"(java.lang.String,java.util.Properties,java.lang.ClassLoader)", "(java.lang.String,java.util.Properties,java.lang.Class)"},
        type = ApplicationType.APM
)
public class DriverManagerInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    private static final AgentLogger LOG = LoggerFactory.getLogger(DriverManagerInterceptor.class);

    public DriverManagerInterceptor() {
        // Asks for the return-object flag, because addArgs reads point.getReturnObject().
        getFlags().withReturnObject();
    }

    @Override
    public Link createMessage(MethodSignature signature) {
        return new HttpClientMessage(MessageType.JDBCMessage, signature.getOwner(), signature.getName(), signature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint point, Link link) {
        // If no connection was returned, no URL is read and the message keeps no URL.
        if (point.getReturnObject() != null) {
            try {
                String url = ((Connection)point.getReturnObject()).getMetaData().getURL();
                ((HttpClientMessage)link).setUrl(url);
                if(AgentConfig.isDebugLogEnabled()){
                    LOG.debug("get db url:{}", url);
                }
            } catch (SQLException e) {
                LOG.error("get db url failed.", e);
            }
        }

    }
}
