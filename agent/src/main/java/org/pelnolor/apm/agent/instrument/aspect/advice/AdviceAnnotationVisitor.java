/*
 * Reads the attributes of one advice pointcut annotation as ASM walks it, and copies the scalar
 * attributes and the type enum onto the aspect definition held by the owning AdviceClassVisitor.
 * Array attributes go to one of the Match*Visitor classes, which append each element to the
 * matching list on that same owner. The owner must therefore create its definition before this
 * visitor is used.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.AnnotationVisitor;

class AdviceAnnotationVisitor extends AnnotationVisitor {

    /**
     * The class visitor whose definition and match lists receive the values read here.
     */
    final  AdviceClassVisitor owner;

    AdviceAnnotationVisitor(AdviceClassVisitor cv,
                                                int api, AnnotationVisitor va) {
        super(api, va);
        this.owner = cv;
    }

    @Override
    public void visit(String name, Object value) {
        // Forwarding first lets the delegate chain see every attribute, whether or not it is
        // handled here.
        super.visit(name, value);
        if ("nest".equals(name)) {
            owner.advice.setReentrant((boolean) value);
        } else if ("scope".equals(name)) {
            String scope = (String) value;
            // An absent or empty scope leaves any scope already on the definition unchanged.
            if (scope != null && !"".equals(scope)) {
                owner.advice.setScope(scope);
            }
        } else if ("disable".equals(name)) {
            owner.advice.setDisabled((boolean) value);
        }
    }

    @Override
    public void visitEnum(String name, String desc, String value) {
        super.visitEnum(name, desc, value);
        // Only the type attribute whose descriptor matches the application type enum is used, and
        // any constant other than APM or UAM becomes ALL.
        if ("type".equals(name) && AdviceClassVisitor.TYPE_ENUM_DESC.equals(desc)) {
            if ("APM".equals(value)) {
                owner.advice.setMatchMode(ApplicationType.APM);
            } else if ("UAM".equals(value)) {
                owner.advice.setMatchMode(ApplicationType.UAM);
            } else {
                owner.advice.setMatchMode(ApplicationType.ALL);
            }
        }
    }

    @Override
    public AnnotationVisitor visitArray(String name) {
        AnnotationVisitor av = super.visitArray(name);
        if ("matchModifiers".equals(name)) {
            // Each collector wraps the delegate returned by the superclass, so forwarding
            // continues while elements are collected.
            av = new MatchModifiersVisitor(this, api, av);
        }
        if ("matchReturnTypes".equals(name)) {
            av = new MatchReturnTypesVisitor(this, api, av);
        } else if ("matchClasses".equals(name)) {
            av = new MatchClassesVisitor(this, api, av);
        } else if ("matchMethods".equals(name)) {
            av = new MatchMethodsVisitor(this, api, av);
        } else if ("matchParams".equals(name)) {
            av = new MatchParamsVisitor(this, api, av);
        }
        return av;
    }
}
