/*
 * Converts objects to JSON with the bundled fastjson and to XML with the bundled XStream, and
 * parses JSON text into a Map. Errors are logged rather than thrown. JSON output then becomes the
 * text "can not be serialized", and parsing or XML output becomes null.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.io.Serializable;
import java.util.Map;
import java.util.TimeZone;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.serializer.SerializeConfig;
import org.pelnolor.apm.agent.deps.com.thoughtworks.xstream.XStream;
import org.pelnolor.apm.agent.deps.com.thoughtworks.xstream.converters.basic.DateConverter;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class Serializer {
    private static final AgentLogger LOG = LoggerFactory.getLogger(Serializer.class);
    private static XStream               xstream         = new XStream();
    private static SerializeConfig       serializeConfig = new SerializeConfig();
    static {
        // XStream writes dates in GMT+8, the same fixed zone DateSerializer uses.
        xstream.registerConverter(new DateConverter(TimeZone.getTimeZone("GMT+8:00")));
    }

    public static String toJson(Object object) {
        try {
            // Both branches call fastjson with the same config; the second also round-trips the
            // text through UTF-8 bytes.
            if (shouldUseFastjson()) {
                return JSON.toJSONString(object, serializeConfig);
            } else {
                return toJson(object, serializeConfig);
            }
        } catch (Exception e) {
            LOG.error(object.getClass().getName() + " can not be serialized", e);
            return "can not be serialized";
        }

    }

    public static String toJson(Object object, SerializeConfig config) {
        String result = null;
        try {
            result = JSON.toJSONString(object, config);
            result = new String(result.getBytes("UTF-8"), "UTF-8");
            return result;
        } catch (Exception e) {
            LOG.error(object.getClass().getName() + " can not be serialized", e);
            return "can not be serialized";
        }
    }

    private static boolean shouldUseFastjson() {
        return AgentConfig.isUtf8();
    }

    public static Map parseJson(String json) {
        try {
            // Top-level JSON that is not an object, such as an array, fails the cast and yields
            // null.
            return (Map) JSON.parse(json);
        } catch (Exception e) {
            LOG.error("parse json string failed.", e);
            return null;
        }
    }

    public static String toXml(Object object) {
        if (object == null) return null;

        try {
            // Only Serializable objects go through XStream; others become their toString. Catching
            // Throwable makes errors such as StackOverflowError also return null.
            if (object instanceof Serializable) {
                return xstream.toXML(object);
            } else {
                return object.toString();
            }
        } catch (Throwable e) {
            LOG.error("exception:" + object.getClass().getName(), e);
            return null;
        }
    }
}
