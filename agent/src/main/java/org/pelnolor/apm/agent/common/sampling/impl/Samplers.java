/*
 * Static factory for samplers; createSampler chooses the class by exact, case-sensitive header
 * name.
 */
package org.pelnolor.apm.agent.common.sampling.impl;

import org.pelnolor.apm.agent.common.sampling.Sampler;

public class Samplers {

    public static Sampler createFalseSampler(String headerValue) {
        return new FalseSampler(headerValue);
    }

    public static Sampler createTrueSampler(String headerValue) {
        return new TrueSampler(headerValue);
    }
	
	/**
	 * Any other header name returns null, so callers must check the result; a null headerName
	 * throws NullPointerException.
	 */
	public static Sampler createSampler(String headerName, String headerValue) {
		if (headerName.equals(TrueSampler.TRUE_SAMPLING_HEADER)) {
			return createTrueSampler(headerValue);
		} else if (headerName.equals(FalseSampler.FALSE_SAMPLING_HEADER)) {
			return createFalseSampler(headerValue);
		} else {
			return null;
		}
	}

    /**
     * Returns one shared instance instead of building a new sampler.
     */
    public static Sampler getTrueSampler() {
        return TrueSampler.INSTANCE;
    }

    private Samplers() {

    }

}
