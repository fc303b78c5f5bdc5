/*
 * Fastjson serializer that writes a Date as a "yyyy-MM-dd HH:mm:ss" string in the GMT+8 zone, and
 * a null as JSON null.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.serializer.JSONSerializer;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.serializer.ObjectSerializer;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.serializer.SerializeWriter;

/**
 * Writes dates with a fixed pattern and time zone.
 */
public class DateSerializer implements ObjectSerializer {
    private static final String     DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String     TIME_ZONE_ID = "GMT+8:00";
    //not care about multi-thread problem
    private SimpleDateFormat formatter  = new SimpleDateFormat(DATE_PATTERN);

    /**
     * The one shared instance; its single SimpleDateFormat serves every caller.
     */
    public static final DateSerializer INSTANCE     = new DateSerializer();

    private DateSerializer(){
        // Fixing the zone makes output independent of the JVM default zone, so epoch millisecond 0
        // prints as 1970-01-01 08:00:00.
        formatter.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
    }

    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) {
        SerializeWriter out = serializer.getWriter();
        if (object == null) {
            out.writeNull();
        } else {
            // Any non-null value must be a Date, or a ClassCastException is thrown.
            Date date = (Date) object;
            out.writeString(formatter.format(date));
        }
    }
}
