/*
 * Contract for building a Sampler from a single untyped argument.
 */
package org.pelnolor.apm.agent.common.sampling;

public interface SamplerFactory {
	Sampler createSampler(Object sr);
}
