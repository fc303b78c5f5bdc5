/*
 * Application kinds; AgentConfig reads one from the applicationType key, defaulting to APM.
 */
package org.pelnolor.apm.agent.api;

public enum ApplicationType {
    APM, UAM, ALL
}
