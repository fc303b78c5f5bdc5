package org.pelnolor.apm.extension.database;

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

import redis.clients.jedis.Jedis;

@AdvicePointCut(
        matchModifiers = AccessLevel.PUBLIC,
        matchClasses = "redis.clients.jedis.Jedis+",
        matchMethods = "*",
        matchParams = "(..)",
        type = ApplicationType.APM
)
public class RedisJedisInterceptor extends AbstractCustomSpanAdvice implements DatabaseType {
    private static final AgentLogger LOGGER = LoggerFactory.getLogger(RedisJedisInterceptor.class);

    public RedisJedisInterceptor() {
        // Arguments are not captured, so no keys or values reach the message.
        this.getFlags().withThat();
    }

    @Override
    public Link createMessage(MethodSignature methodSignature) {
        return new HttpClientMessage(MessageType.RedisMessage, methodSignature.getOwner(), methodSignature.getName(), methodSignature.getDescription());
    }

    @Override
    public void addArgs(JoinPoint joinPoint, Link link) {
        // Only the name is recorded, so set("k", "v") is stored as "set".
        String sql = joinPoint.getSignature().getName();
        ((HttpClientMessage) link).addSql(sql);

        Jedis jedis = (Jedis) joinPoint.getThat();
        String redisUrl = "redis://" + jedis.getClient().getHost() + ":" + jedis.getClient().getPort();
        ((HttpClientMessage) link).setUrl(redisUrl);

        if (AgentConfig.isDebugLogEnabled()) {
            LOGGER.debug("redis sql: " + sql);
            LOGGER.debug("redis url: " + redisUrl);
        }
    }


}
