/*
 * Getter that @FieldAccessor ties to the childBuffer field of FreeMarker's TemplateElement,
 * returning its child elements.
 */
package org.pelnolor.apm.extension.fieldaccessor.freemarker;

import freemarker.core.TemplateElement;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(target = "freemarker/core/TemplateElement", field = "childBuffer")
public interface ChildBufferGetter {
    TemplateElement[] _hc_getChildBuffer();
}
