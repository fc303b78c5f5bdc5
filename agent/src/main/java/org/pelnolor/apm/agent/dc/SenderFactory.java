package org.pelnolor.apm.agent.dc;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.serializer.JSONSerializer;

/**
 * 创建发送消息的实现类对象，创建三个对象MessageSender，SenderConfig，JSONSerializer
 */
public class SenderFactory {

	private final static AgentLogger logger =LoggerFactory.getLogger(SenderFactory.class);

	private volatile static MessageSender sender;

	private volatile static SenderConfig provider;


	public SenderFactory() {
		
	}

	/**
	 * Each call builds a new sender and provider, replacing both static fields.
	 */
	public static void init() {
		sender = new ZeromqSender();
		provider =new  ZeromqRuleReceiver();

		try {
			// Any failure creating the serializer is logged with the deployment mode and not
			// rethrown.
			JSONSerializer serializer = new JSONSerializer();
			if (AgentConfig.isDebugLogEnabled()) {
				logger.debug("Inited JSONSerializer...{}",serializer.toString());
			}
		} catch (Throwable t) {
 			logger.error(t.getMessage()+"is privateDeploy : "+AgentConfig.isPrivateDeployment(), t);
   		}
	}

	public static MessageSender getSender() {
		// Created lazily on first use; init also replaces the provider.
		if( sender == null ) {
			logger.info("Call createSender...");
			init();
		}

		return sender;

	}

	public static SenderConfig getProvider() {
		if (provider == null) {			
			init();
		}

		return provider;
	}

}
