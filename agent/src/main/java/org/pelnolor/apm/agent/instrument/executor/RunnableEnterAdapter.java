package org.pelnolor.apm.agent.instrument.executor;

import org.pelnolor.apm.agent.common.async.RunnableWrapper;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Label;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;

/**
 * 增强Executor类: at entry to execute(Runnable) of ThreadPoolExecutor, and to execute/dispatch
 * (Runnable) of Jetty's QueuedThreadPool, the task is replaced by a RunnableWrapper unless it is
 * one already (pools re-submit their own tasks) or null (the pool throws for it as before). Only
 * method bodies change, since the loaded ThreadPoolExecutor is redefined.
 */
public class RunnableEnterAdapter extends ClassVisitor {

    private static final String WRAPPER = Type.getInternalName(RunnableWrapper.class);

    public RunnableEnterAdapter(ClassVisitor cv) {
        super(Opcodes.ASM9, cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (mv == null || (access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != 0
                || !("execute".equals(name) || "dispatch".equals(name))
                || !desc.startsWith("(Ljava/lang/Runnable;)")) {
            return mv;
        }
        return new MethodVisitor(api, mv) {
            @Override
            public void visitCode() {
                super.visitCode();
                // if (task != null && !(task instanceof RunnableWrapper)) task = new RunnableWrapper(task);
                Label done = new Label();
                visitVarInsn(Opcodes.ALOAD, 1);
                visitJumpInsn(Opcodes.IFNULL, done);
                visitVarInsn(Opcodes.ALOAD, 1);
                visitTypeInsn(Opcodes.INSTANCEOF, WRAPPER);
                visitJumpInsn(Opcodes.IFNE, done);
                visitTypeInsn(Opcodes.NEW, WRAPPER);
                visitInsn(Opcodes.DUP);
                visitVarInsn(Opcodes.ALOAD, 1);
                visitMethodInsn(Opcodes.INVOKESPECIAL, WRAPPER, "<init>", "(Ljava/lang/Runnable;)V", false);
                visitVarInsn(Opcodes.ASTORE, 1);
                visitLabel(done);
            }
        };
    }
}
