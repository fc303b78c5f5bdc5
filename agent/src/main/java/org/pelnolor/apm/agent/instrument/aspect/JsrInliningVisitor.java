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
    public MethodVisitor visitMethod(int arg0, String arg1, String arg2, String arg3, String[] arg4) {
        MethodVisitor v = cv.visitMethod(arg0, arg1, arg2, arg3, arg4);
        // The adapter buffers the whole method and replays it to v with subroutines inlined when
        // the method ends.
        return new JSRInlinerAdapter(v, arg0, arg1, arg2, arg3, arg4);
    }

}
