/*
 * Setter tied by @FieldAccessor to the _value field of Jetty's HttpField, replacing its string
 * value.
 */
package org.pelnolor.apm.extension.fieldaccessor.jetty;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(
        target = "org/eclipse/jetty/http/HttpField",
        field = "_value")
public interface HttpFieldValueSetter {
    void _hc_setHttpFieldValue(String httpFieldValue);
}
