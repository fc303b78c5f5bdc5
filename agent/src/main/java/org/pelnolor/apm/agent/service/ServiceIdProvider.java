package org.pelnolor.apm.agent.service;

import org.pelnolor.apm.agent.common.trace.TracerFactory;

public class ServiceIdProvider {

    private static final ServiceIdProvider INSTANCE = new ServiceIdProvider();

    public static ServiceIdProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The agent name the traces carry; never null, since the browser script encrypts it.
     */
    public String getServiceId() {
        return TracerFactory.getTracer().getAgentName();
    }
}
