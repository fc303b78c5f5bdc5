/*
 * Supplies a service name and a raw map of extra properties.
 */
package org.pelnolor.apm.agent.dc;

import java.util.Map;

/**
 * 配置源
 */
public interface ConfigSource {

	String getServiceName();

	Map getExtraProperties();
}
