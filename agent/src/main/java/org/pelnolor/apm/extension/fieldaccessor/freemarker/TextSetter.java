/*
 * Setter tied by @FieldAccessor to FreeMarker TextBlock's text field, taking a char array.
 */
package org.pelnolor.apm.extension.fieldaccessor.freemarker;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(target = "freemarker/core/TextBlock", field = "text")
public interface TextSetter {
    void _hc_setText(char[] text);
}
