/*
 * Sampler that always reports sampled under the APM-True-Sampling header, returning the header
 * value it was built with.
 */
package org.pelnolor.apm.agent.common.sampling.impl;

import org.pelnolor.apm.agent.common.sampling.Sampler;

public class TrueSampler implements Sampler {

    /**
     * Shared instance with header value 1.0, handed out by Samplers.getTrueSampler.
     */
    public static final TrueSampler INSTANCE = new TrueSampler("1.0");

    /**
     * Samplers compares incoming header names with this value to choose this class.
     */
    protected static final String TRUE_SAMPLING_HEADER = "APM-True-Sampling";

    private String headerValue;

    public TrueSampler(String headerValue) {
        this.headerValue = headerValue;
    }

    @Override
    public boolean isSampled() {
        return true;
    }

    @Override
    public String getHeaderName() {
        return TRUE_SAMPLING_HEADER;
    }

    @Override
    public String getHeaderValue() {
        return headerValue;
    }

    @Override
    public String toString() {
        return "TrueSampler";
    }
}
