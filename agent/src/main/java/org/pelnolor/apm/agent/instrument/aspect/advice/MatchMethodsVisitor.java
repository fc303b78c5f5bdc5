/*
 * Appends each non-null element of the matchMethods array, in order, to the owning class visitor's
 * matchMethods list after forwarding the element to the delegate. Elements must be strings.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.AnnotationVisitor;

class MatchMethodsVisitor extends AnnotationVisitor {

    final  AdviceAnnotationVisitor owner;

    MatchMethodsVisitor(AdviceAnnotationVisitor cv,
                        int api, AnnotationVisitor va) {
        super(api, va);
        this.owner = cv;
    }

    @Override
    public void visit(String name, Object value) {
        super.visit(name, value);
        if (value != null) {
            owner.owner.matchMethods.add((String) value);
        }
    }
}
