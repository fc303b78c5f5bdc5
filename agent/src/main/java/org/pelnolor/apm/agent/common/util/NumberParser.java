/*
 * Turns header text into numbers, falling back to the caller's default instead of throwing.
 */
package org.pelnolor.apm.agent.common.util;

/**
 * Parses header values; null, empty or unparsable text gives the default.
 */
public final class NumberParser {

    public static long parseLong(String s, long def) {
        if (s == null || s.length() == 0) {
            return def;
        }
        try {
            // "42" gives 42; "4x", or a value beyond the long range, throws and returns def.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static short parseShort(String s, short def) {
        if (s == null || s.length() == 0) {
            return def;
        }
        try {
            // Text out of the short range, such as "40000", also throws NumberFormatException and
            // yields def.
            return Short.parseShort(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private NumberParser() {
    }
}
