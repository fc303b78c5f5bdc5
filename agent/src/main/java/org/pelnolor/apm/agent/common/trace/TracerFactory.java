/*
 * Holds the process-wide Tracer, built once in the static initializer. Agent information is loaded
 * first. A scheduled task that zeroes the tracer's flow count every ten seconds is then started.
 * Finally a TracerImpl bound to that information is stored for getTracer.
 */
package org.pelnolor.apm.agent.common.trace;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.pelnolor.apm.agent.common.trace.impl.TracerImpl;
import org.pelnolor.apm.agent.hierarchy.NamedThreadFactory;
import org.pelnolor.apm.agent.info.AgentInformation;
import org.pelnolor.apm.agent.info.AgentInformationLoader;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 
 * TracerFactory
 * @Description: 创建一个链路追踪工厂类并创建链路追踪操作的单例
 */
public class TracerFactory {
	final static AgentLogger logger = LoggerFactory.getLogger(TracerFactory.class);

	private static volatile Tracer tracer = null;

	private static AgentInformation agentInformation = null;


    private static final int RESET_PERIOD_SECONDS = 10;
    private static final int INITIAL_DELAY = 0;

	static {
		agentInformation = AgentInformationLoader.load();

		logger.info("agentInformation:{" + agentInformation + "}");

		tracer = createTracer();

	}

	private static Tracer createTracer() {

        // The reset task may fire at once, but a thread touching TracerFactory waits until this
        // class initializer finishes, so it sees the assigned tracer.
        scheduleFlowCountReset();

        TracerImpl tracerImpl = new TracerImpl();
		tracerImpl.setAgentInformation(agentInformation);

		return tracerImpl;
	}


    private static void scheduleFlowCountReset() {

        ScheduledExecutorService ses = null;
        ScheduledFuture sf = null;
        try {
            ses = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("FlowCountReset", true));
            // Fixed rate with zero initial delay: the first reset runs immediately, then one every
            // RESET_PERIOD_SECONDS, i.e. at 0s, 10s, 20s and so on.
            sf = ses.scheduleAtFixedRate(new FlowCountResetTask(), INITIAL_DELAY, RESET_PERIOD_SECONDS, TimeUnit.SECONDS);
        } catch (Throwable e) {
            logger.error("ResetFlowCount timer happen crash.", e);
            sf.cancel(true);
            ses.shutdown();
            scheduleFlowCountReset();
        }
    }

	public static Tracer getTracer() {
		return tracer;
	}

	public AgentInformation getAgentInformation() {
		return agentInformation;
	}

}
