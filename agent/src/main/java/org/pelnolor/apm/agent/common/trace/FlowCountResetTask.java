/*
 * Zeroes the shared tracer's flow count when run; TracerFactory schedules it every ten seconds,
 * and any throwable is logged so the fixed-rate schedule keeps going.
 */
package org.pelnolor.apm.agent.common.trace;

import org.pelnolor.apm.agent.config.AgentConfig;

/**
 * 
 * FlowCountResetTask
 * @Description: 定时重置flowCount
 */
class FlowCountResetTask implements Runnable {

	@Override
	public void run() {
		try {
		    if (AgentConfig.isDebugLogEnabled()) {
                TracerFactory.logger.debug("The Timer do reset FlowCount");
            }
			TracerFactory.getTracer().resetFlowCount();
		} catch (Throwable e) {
			TracerFactory.logger.error("The crash happened in the Timer of resetFlowCount", e);
		}
	}
}
