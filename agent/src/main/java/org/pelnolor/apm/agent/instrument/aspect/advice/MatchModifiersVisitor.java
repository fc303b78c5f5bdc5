/*
 * Maps each access-level enum element of the matchModifiers array to a modifier pattern string and
 * appends it, in order, to the owning class visitor's matchModifiers list.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.AnnotationVisitor;

class MatchModifiersVisitor extends AnnotationVisitor {

    final  AdviceAnnotationVisitor owner;

    MatchModifiersVisitor(AdviceAnnotationVisitor sa, int api, AnnotationVisitor av) {
        super(api, av);
        this.owner = sa;
    }

    @Override
    public void visitEnum(String name, String desc, String value) {
        super.visitEnum(name, desc, value);
        // Elements of any other enum type add nothing, and an access-level constant not named
        // below becomes the wildcard "*".
        if (AdviceClassVisitor.MODIFIER_ENUM_DESC.equals(desc)) {
            if ("PUBLIC".equals(value)) {
                owner.owner.matchModifiers.add("public");
            } else if ("PRIVATE".equals(value)) {
                owner.owner.matchModifiers.add("private");
            } else if ("PROTCTED".equals(value)) {
                owner.owner.matchModifiers.add("protected");
            } else {
                owner.owner.matchModifiers.add("*");
            }
        }
    }
}
