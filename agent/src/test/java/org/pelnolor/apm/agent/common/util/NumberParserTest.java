package org.pelnolor.apm.agent.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Missing or unparsable span ids become the default (-1) and missing flags the default (0).
 */
public class NumberParserTest {

    @Test
    public void missingOrBadTextGivesTheDefault() {
        assertEquals(-1L, NumberParser.parseLong(null, -1));
        assertEquals(-1L, NumberParser.parseLong("", -1));
        assertEquals(-1L, NumberParser.parseLong("12ab", -1));
        assertEquals(42L, NumberParser.parseLong("42", -1));
        assertEquals((short) 0, NumberParser.parseShort("70000", (short) 0));
    }
}
