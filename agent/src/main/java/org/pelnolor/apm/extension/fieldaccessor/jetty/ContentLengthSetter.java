/*
 * Setter tied by @FieldAccessor to the _length int field of Jetty's ResourceCache.Content inner
 * class.
 */
package org.pelnolor.apm.extension.fieldaccessor.jetty;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(
        target = "org/eclipse/jetty/server/ResourceCache$Content",
        field = "_length")
public interface ContentLengthSetter {
    void _hc_setLength(int length);
}
