/*
 * Reads the "target" and "field" elements of an annotation while still forwarding them to the
 * wrapped visitor. On visitEnd it hands the owning AccessorClassVisitor an Accessor built from
 * these two values and that visitor's interface name.
 */
package org.pelnolor.apm.agent.instrument.aspect.accessor;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.AnnotationVisitor;

class AccessorAnnotationVisitor extends AnnotationVisitor {

    private String target;
    private String field;
    final AccessorClassVisitor classVisitor;

    AccessorAnnotationVisitor(AccessorClassVisitor classVisitor, int api, AnnotationVisitor av) {
        super(api, av);
        this.classVisitor = classVisitor;
    }

    public void visit(String name, Object value) {
        super.visit(name, value);
        if ("target".equals(name)) {
            // Dots become slashes, so "a.b.C" is stored as the internal name "a/b/C".
            this.target = ((String) value).replace('.', '/');
        } else if ("field".equals(name)) {
            this.field = (String) value;
        }
    }

    public void visitEnd() {
        super.visitEnd();
        this.classVisitor.accessor = new Accessor(this.target, this.classVisitor.interfaceName, this.field);
    }
}
