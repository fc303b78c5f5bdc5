/*
 * Passes each method of the woven class through ASM's JSRInlinerAdapter, which buffers the method
 * and replaces JSR/RET subroutines with inlined code before forwarding it to the next visitor, so
 * the written bytes contain no subroutine instructions.
 */
package org.pelnolor.apm.agent.instrument.aspect;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.JSRInlinerAdapter;

/**
 * Wraps every method visitor so that JSR/RET subroutines are inlined.
 */
class JsrInliningVisitor extends ClassVisitor {

    final AccessorWeaver owner;

    JsrInliningVisitor(AccessorWeaver owner, int api, ClassVisitor cv) {
        super(api, cv);
        this.owner = owner;
    }


    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor v = cv.visitMethod(access, name, desc, signature, exceptions);
        return new JSRInlinerAdapter(v, access, name, desc, signature, exceptions);
    }

}
