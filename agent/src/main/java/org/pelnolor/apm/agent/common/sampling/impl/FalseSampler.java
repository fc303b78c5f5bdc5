/*
 * Sampler that always reports not sampled under the APM-False-Sampling header, returning the
 * header value it was built with.
 */
package org.pelnolor.apm.agent.common.sampling.impl;

import org.pelnolor.apm.agent.common.sampling.Sampler;

public class FalseSampler implements Sampler {

	/**
	 * Samplers compares incoming header names with this value to choose this class.
	 */
	protected static final String FALSE_SAMPLING_HEADER = "APM-False-Sampling";

	private String headerValue;

	public FalseSampler(String headerValue) {
		this.headerValue = headerValue;
	}

	@Override
	public boolean isSampled() {
		return false;
	}

	@Override
	public String getHeaderName() {
		return FALSE_SAMPLING_HEADER;
	}

	@Override
	public String toString() {
		return "FalseSampler";
	}

	@Override
	public String getHeaderValue() {
		return this.headerValue;
	}
}
