/*
 * Records the server list given to the Memcached pool's setServers as the URL of a Memcached-typed
 * message. The constructor requests the first argument, createMessage builds the message, and
 * addArgs joins the array into one bracketed string and stores it with setUrl.
 */
package org.pelnolor.apm.extension.database;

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
        matchClasses = {"com.whalin.MemCached.SockIOPool"},
        matchMethods = {"setServers"},
        matchParams = "(java.lang.String[])",
        type = ApplicationType.APM
)
public class MemcachedPoolInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {

    private static final AgentLogger LOGGER = LoggerFactory.getLogger(MemcachedPoolInterceptor.class);

    public MemcachedPoolInterceptor() {
        // Argument 0 is the String[] that addArgs reads through getArg0.
        this.getFlags().withArg0();
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.MemcachedMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        String[] servers = (String[]) joinPoint.getArg0();
        // A null or empty array leaves the URL unset.
        if (servers != null && servers.length > 0) {
            StringBuilder url = new StringBuilder();
            url.append("URL [");
            // Entries are appended in array order, comma-separated, between "URL [" and "]".
            String separator = "";
            for (String s : servers) {
                url.append(separator).append(s);
                separator = ",";
            }
            // For example, {"h1:11211","h2:11211"} becomes "URL [h1:11211,h2:11211]".
            url.append("]");
            // The debug line is written only when agent debug logging is enabled.
            if (AgentConfig.isDebugLogEnabled()) {
                LOGGER.debug(url);
            }
            ((HttpClientMessage) link).setUrl(url.toString());
        }
    }


}
