package org.pelnolor.apm.agent.common.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.pelnolor.apm.agent.common.sampling.impl.Samplers;

/**
 * The sampling decision goes downstream as a header name and a rate, and the callee rebuilds it from them.
 */
public class SamplersTest {

    @Test
    public void decisionSurvivesTheHeaderRoundTrip() {
        Sampler unsampled = Samplers.createFalseSampler("0.5");
        Sampler back = Samplers.createSampler(unsampled.getHeaderName(), unsampled.getHeaderValue());
        assertFalse(back.isSampled());
        assertEquals("0.5", back.getHeaderValue());

        Sampler sampled = Samplers.createSampler(Samplers.getTrueSampler().getHeaderName(), "1.0");
        assertTrue(sampled.isSampled());
    }

    @Test
    public void unknownHeaderGivesNoSampler() {
        assertNull(Samplers.createSampler("true", "1.0"));
    }
}
