/*
 * Sampling decision together with the header name and value that carry it.
 */
package org.pelnolor.apm.agent.common.sampling;

public interface Sampler {

    boolean isSampled();

    String getHeaderName();

    String getHeaderValue();

}
