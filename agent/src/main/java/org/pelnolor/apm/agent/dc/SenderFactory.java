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

	private static boolean inited;

	/**
	 * Runs once: a second sender would start another SendLoop and replace the shared socket and
	 * buffers. A failed first run is not repeated.
	 */
	public static synchronized void init() {
		if (inited) {
			return;
		}
		inited = true;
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
		// Created lazily on first use, unless init has already run.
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
