/*
 * Getter that @FieldAccessor ties to the regulatedChildBuffer field of FreeMarker's
 * TemplateElement, returning that element array.
 */
package org.pelnolor.apm.extension.fieldaccessor.freemarker;

import freemarker.core.TemplateElement;

import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;

@FieldAccessor(target = "freemarker/core/TemplateElement", field = "regulatedChildBuffer")
public interface RegulatedChildBufferGetter {
    TemplateElement[] _hc_getRegulatedChildBuffer();
}
