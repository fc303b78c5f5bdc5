/*
 * Declares an accessor interface whose annotation names a Jetty class and one of its fields as the
 * target.
 */
package org.pelnolor.apm.extension.fieldaccessor.jetty;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

/**
 * Setter for CachedHttpContent._contentLengthValue; $ marks the nested class.
 */
@FieldAccessor(
        target = "org/eclipse/jetty/server/CachedContentFactory$CachedHttpContent",
        field = "_contentLengthValue")
public interface CachedHttpContentLengthValueSetter {
    /**
     * Takes a long, matching the type the target field is assumed to have.
     */
    void _hc_setCachedContentLengthValue(long contentLengthValue);
}
