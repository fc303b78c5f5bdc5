/*
 * Getter tied by @FieldAccessor to TemplateElement's nestedElements field, returned as a raw List.
 */
package org.pelnolor.apm.extension.fieldaccessor.freemarker;

import java.util.List;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(target = "freemarker/core/TemplateElement", field = "nestedElements")
public interface NestedElementsGetter {
    List _hc_getNestedElements();
}
