/*
 * Records the JDBC URL of connections returned by matched DataSource getConnection methods, except
 * connections recognised as Hive. createMessage builds a JDBCMessage HttpClientMessage. After the
 * call, addArgs takes the returned Connection and asks isHiveConnection whether it is Hive. Only
 * for non-Hive connections does it copy getMetaData().getURL() onto the message. isHiveConnection
 * decides from the runtime class of the metadata object and, for the DBCP wrapper, from the driver
 * name. Any failure in either method is logged and read as "not Hive" or "no URL".
 */
package org.pelnolor.apm.agent.common.hive;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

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
        matchReturnTypes = "java.sql.Connection+",
        matchClasses = "javax.sql.DataSource+",
        matchMethods = "getConnection",
        matchParams = "(..)",
        type = ApplicationType.APM
)
public class HiveConnectionInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    private static final AgentLogger LOG = LoggerFactory.getLogger(HiveConnectionInterceptor.class);
    /**
     * The driver name is compared after lowercasing, so a driver reporting "Hive JDBC" or "HIVE
     * JDBC" matches this value.
     */
    private static final String HIVE_DRIVER_NAME = "hive jdbc";

    public HiveConnectionInterceptor() {
        // Asks for the return-object flag, because addArgs reads point.getReturnObject().
        getFlags().withReturnObject();
    }

    @Override
    public Link createMessage(MethodSignature signature) {
        return new HttpClientMessage(MessageType.JDBCMessage, signature.getOwner(), signature.getName(), signature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint point, Link link) {
        Connection returnConn = (Connection)point.getReturnObject();
        if (returnConn != null) {
            try {
                // Hive connections are skipped, so their messages carry no URL; every other
                // connection has its URL recorded.
                if(!isHiveConnection(returnConn))
                {
                    String url = returnConn.getMetaData().getURL();
                    ((HttpClientMessage)link).setUrl(url);
                    if(AgentConfig.isDebugLogEnabled()){
                        LOG.debug("Get db url:" + url);
                    }
                }

            } catch (Exception e) {
                LOG.error("Get db url failed.", e);
            }
        }
    }

    /**
     * Class.toString() gives "class " plus the fully qualified name, so only those exact classes
     * match; a subclass of either metadata class counts as not Hive.
     */
    private boolean isHiveConnection(Connection connection)
    {
        try {
            //默认是dbcp数据源，非dbcp数据源，则不进行检查
            DatabaseMetaData metadata = connection.getMetaData();
                //如果是hiveDrive直接返回true
                if("class org.apache.hive.jdbc.HiveDatabaseMetaData".equals(metadata.getClass().toString())) {
                    return true;
                }
                //如果是dbcp数据源，判断driverName是否等于hive jdbc
                else if ("class org.apache.commons.dbcp.DelegatingDatabaseMetaData".equals(metadata.getClass().toString()) &&  metadata.getDriverName().toLowerCase().equals(HIVE_DRIVER_NAME)) {
                    return true;
                } else {
                    return false;
                }
        } catch (Exception e) {
            // A failing connection is logged with its class name and treated as not Hive, so its
            // URL is then looked up in addArgs.
            LOG.error("Judge Hive Error,connection:" + connection.getClass().getName(),e);
            return false;
        }
    }
}
