package org.pelnolor.apm.agent.hierarchy;

import java.lang.reflect.Array;

/**
 * Turns an application value into text for debug lines. It never throws: null prints "null",
 * arrays print element by element, and a toString that fails falls back to className@hexHash.
 */
public final class Stringifier {

    private static final int MAX_LENGTH = 256;

    private Stringifier() {
    }

    public static String stringify(Object value) {
        String text;
        try {
            if (value != null && value.getClass().isArray()) {
                StringBuilder sb = new StringBuilder("[");
                int length = Array.getLength(value);
                for (int i = 0; i < length && sb.length() < MAX_LENGTH; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(stringify(Array.get(value, i)));
                }
                text = sb.append(']').toString();
            } else {
                // A toString that returns null prints "null" too.
                text = value == null ? "null" : String.valueOf(value.toString());
            }
        } catch (Throwable t) {
            text = value.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(value));
        }
        // Long text is cut, so one large argument does not flood the log.
        return text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) + "..." : text;
    }
}
