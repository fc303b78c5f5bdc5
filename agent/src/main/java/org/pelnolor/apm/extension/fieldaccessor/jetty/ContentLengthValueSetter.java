/*
 * Setter tied by @FieldAccessor to the _contentLengthValue field of Jetty's ResourceCache.Content,
 * taking an int value.
 */
package org.pelnolor.apm.extension.fieldaccessor.jetty;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(
        target = "org/eclipse/jetty/server/ResourceCache$Content",
        field = "_contentLengthValue")
public interface ContentLengthValueSetter {
    void _hc_setContentLengthValue(int contentLengthValue);
}
