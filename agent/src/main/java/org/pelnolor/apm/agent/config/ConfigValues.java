/*
 * Typed lookups in a raw config map that fall back to a default when the key is absent or maps to
 * null, trimming string values.
 */
package org.pelnolor.apm.agent.config;

import java.util.Map;

public class ConfigValues {

    public static Object getObject(Map map, String property, Object defaultValue) {
        Object value = map.get(property);
        if (value == null) {
            return defaultValue;
        }
        return value instanceof String ? ((String) value).trim() : value;

    }

    public static String getString(Map map, String property, String defaultValue) {
        // String.valueOf turns a missing key into the text "null", so that text yields the default
        // whether it was stored or not.
        String value = String.valueOf(map.get(property));
        if (value == null || "null".equals(value)) {
            return defaultValue;
        }
        return value.trim();
    }

    public static int getInt(Map map, String property, int defaultValue) {
        // A value that is not a Number makes this cast throw ClassCastException. A stored 2.9
        // returns 2.
        Number value = (Number) map.get(property);
        if (value == null) {
            return defaultValue;
        }
        return value.intValue();
    }

    public static boolean getBoolean(Map map, String property, Boolean defaultValue) {
        Boolean value = (Boolean) map.get(property);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }
}
