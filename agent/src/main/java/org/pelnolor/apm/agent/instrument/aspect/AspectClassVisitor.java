/*
 * Rewrites each method of one class as it is read. visitMethod asks AspectRegistry for an
 * interceptor, and when one exists or the class is in an exception package, it wraps the method
 * writer in AspectMethodAdapter. The adapter emits three pieces of code: a prologue that fetches
 * the interceptor and its join point by id on every call, fills the join point and pushes a
 * MethodContext; a sequence before each normal return; and one catch-all handler at the end of the
 * body for throws. When capturing, each store to a non-argument local is mirrored into the
 * MethodContext.
 */
package org.pelnolor.apm.agent.instrument.aspect;

import java.util.List;

import org.pelnolor.apm.agent.api.Interceptor;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.config.MonitorFlags;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Label;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.AdviceAdapter;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.Method;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.TryCatchBlockSorter;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AspectRegistry;
import org.pelnolor.apm.agent.instrument.exception.IgnoredPackages;
import org.pelnolor.apm.agent.instrument.exception.MethodContext;
import org.pelnolor.apm.agent.instrument.exception.MethodExceptionStack;

/**
 * Weaves each method for which AspectRegistry returns an interceptor id, and, in the exception
 * packages, records method contexts and locals for MethodExceptionStack. Constructors, class
 * initializers and abstract, native and bridge methods stay as they are. Which join-point values
 * are set is decided here, from the interceptor's flags at weave time.
 */
public class AspectClassVisitor extends ClassVisitor {

    private static final Type REGISTRY = Type.getType(AspectRegistry.class);
    private static final Type INTERCEPTOR = Type.getType(Interceptor.class);
    private static final Type JOIN_POINT = Type.getType(JoinPoint.class);
    private static final Type CONTEXT = Type.getType(MethodContext.class);
    private static final Type STACK = Type.getType(MethodExceptionStack.class);
    private static final Type OBJECT = Type.getType(Object.class);
    /**
     * Indexed by argument position to match hasArg0..hasArg2, so arguments past the third reach
     * the join point only through setArgs.
     */
    private static final String[] SET_ARG = { "setArg0", "setArg1", "setArg2" };
    private static final int SKIPPED = Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE;

    private final ClassLoader loader;
    /**
     * Dotted, as the pointcuts compare it.
     */
    private final String className;
    /**
     * Set in visit, which ClassVisitor receives before any visitMethod, and passed to every
     * adapter of the class as its capture flag.
     */
    private boolean exceptionPackage;

    public AspectClassVisitor(int api, ClassVisitor cv, ClassLoader loader, String className) {
        super(api, cv);
        this.loader = loader;
        this.className = className;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // The package check uses the dotted className given to the constructor, the ignore check
        // the internal name from the class file.
        this.exceptionPackage = MonitorFlags.isExceptionPackage(className) && !IgnoredPackages.isIgnored(name);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // A null mv means the downstream visitor wants no code for this method, so there is
        // nothing to wrap.
        if (mv == null || (access & SKIPPED) != 0 || "<init>".equals(name) || "<clinit>".equals(name)) {
            return mv;
        }
        // A negative id, or an id with no interceptor behind it, leaves interceptor null.
        int id = AspectRegistry.registerAdvice(loader, new MethodSignature(access, className, name, desc, exceptions));
        Interceptor interceptor = id >= 0 ? AspectRegistry.getInterceptor(id) : null;
        // Example: a matched method outside the exception packages is woven for advice only, while
        // an unmatched one inside them is woven for capture only, with interceptor null.
        if (interceptor == null && !exceptionPackage) {
            return mv;
        }
        // The catch-all is added last; the sorter puts it after the method's own handlers.
        mv = new TryCatchBlockSorter(mv, access, name, desc, signature, exceptions);
        return new AspectMethodAdapter(api, mv, access, name, desc, id, interceptor, exceptionPackage);
    }

    private class AspectMethodAdapter extends AdviceAdapter {

        private final int id;
        private final Interceptor interceptor;
        private final boolean capture;
        /**
         * Dotted class name, method name and descriptor, such as a.B.run(I)V, so overloads get
         * separate contexts and name lists.
         */
        private final String methodId;
        /**
         * Highest slot that holds this or an argument. MethodContext keeps only the slots above.
         */
        private final int argc;
        /**
         * Closes the prologue, so the catch-all covers only code after it and a throw from the
         * prologue itself never reaches the handler.
         */
        private final Label start = new Label();
        private int interceptorVar;
        private int joinPointVar;
        private int contextVar;

        AspectMethodAdapter(int api, MethodVisitor mv, int access, String name, String desc, int id,
                Interceptor interceptor, boolean capture) {
            super(api, mv, access, name, desc);
            this.id = id;
            this.interceptor = interceptor;
            this.capture = capture;
            this.methodId = className + "." + name + desc;
            // Example: an instance method (int, long) has this in slot 0, the int in slot 1 and
            // the long in slots 2-3, so slots = 4 and argc = 3. A static method with no arguments
            // gives argc = -1, so every store counts as a local.
            int slots = (access & ACC_STATIC) != 0 ? 0 : 1;
            for (Type arg : getArgumentTypes()) {
                slots += arg.getSize();
            }
            this.argc = slots - 1;
        }

        @Override
        protected void onMethodEnter() {
            if (interceptor != null) {
                // Interceptor i = AspectRegistry.getInterceptor(ID); JoinPoint jp = i.getJoinPoint();
                interceptorVar = newLocal(INTERCEPTOR);
                joinPointVar = newLocal(JOIN_POINT);
                push(id);
                invokeStatic(REGISTRY, Method.getMethod("org.pelnolor.apm.agent.api.Interceptor getInterceptor(int)"));
                // One copy goes to getJoinPoint, the other is kept for the before, after and
                // afterThrowing calls.
                dup();
                storeLocal(interceptorVar);
                invokeInterface(INTERCEPTOR, Method.getMethod("org.pelnolor.apm.agent.api.JoinPoint getJoinPoint()"));
                storeLocal(joinPointVar);
                Label skip = new Label();
                loadLocal(joinPointVar);
                // A null join point skips all setup and before advice, and the exit and handler
                // code test the same local again.
                ifNull(skip);
                if (interceptor.hasThat() && (methodAccess & ACC_STATIC) == 0) {
                    loadLocal(joinPointVar);
                    loadThis();
                    invokeJoinPoint("void setThat(Object)");
                }
                int count = getArgumentTypes().length;
                if (interceptor.hasArgs()) {
                    loadLocal(joinPointVar);
                    push(count);
                    newArray(OBJECT);
                    for (int i = 0; i < count; i++) {
                        dup();
                        push(i);
                        loadBoxedArg(i);
                        arrayStore(OBJECT);
                    }
                    invokeJoinPoint("void setArgs(Object[])");
                }
                boolean[] argsWanted = { interceptor.hasArg0(), interceptor.hasArg1(), interceptor.hasArg2() };
                for (int i = 0; i < argsWanted.length; i++) {
                    // i < count drops a wanted flag the method has no argument for; for example,
                    // hasArg2 on a two-argument method emits nothing.
                    if (argsWanted[i] && i < count) {
                        loadLocal(joinPointVar);
                        loadBoxedArg(i);
                        invokeJoinPoint("void " + SET_ARG[i] + "(Object)");
                    }
                }
                if (interceptor.hasBeforeAdvice()) {
                    loadLocal(interceptorVar);
                    loadLocal(joinPointVar);
                    invokeInterface(INTERCEPTOR, Method.getMethod("void before(org.pelnolor.apm.agent.api.JoinPoint)"));
                }
                visitLabel(skip);
            }
            if (capture) {
                // MethodExceptionStack.recordMethodContext(ctx = new MethodContext(methodId));
                contextVar = newLocal(CONTEXT);
                newInstance(CONTEXT);
                dup();
                push(methodId);
                invokeConstructor(CONTEXT, Method.getMethod("void <init>(String)"));
                // One reference goes to recordMethodContext; the stored one feeds addLocalVar in
                // visitVarInsn.
                dup();
                storeLocal(contextVar);
                invokeStatic(STACK, Method.getMethod("void recordMethodContext(org.pelnolor.apm.agent.instrument.exception.MethodContext)"));
            }
            // Placed after both prologues, so the three locals are already stored on every path
            // into the protected range and the handler can load them.
            visitLabel(start);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Throws, the method's own included, reach the catch-all added in visitMaxs.
            if (opcode == ATHROW) {
                return;
            }
            if (capture) {
                // The context pushed at entry is popped before any after advice runs.
                invokeStatic(STACK, Method.getMethod("void removeMethodContext()"));
            }
            if (interceptor != null) {
                Label skip = new Label();
                loadLocal(joinPointVar);
                ifNull(skip);
                Type returnType = Type.getReturnType(methodDesc);
                if (interceptor.hasReturnObject() && returnType.getSort() != Type.VOID) {
                    // jp.setReturnObject(boxed copy of the value about to be returned)
                    if (returnType.getSize() == 2) {
                        dup2();
                    } else {
                        dup();
                    }
                    // Stack for an int return: [v] dup → [v, v], box → [v, Integer], load jp → [v,
                    // Integer, jp], swap → [v, jp, Integer], and the call leaves v for the return.
                    // Boxing makes the top one slot wide, so swap also works after dup2 for long
                    // and double.
                    valueOf(returnType);
                    loadLocal(joinPointVar);
                    swap();
                    invokeJoinPoint("void setReturnObject(Object)");
                }
                if (interceptor.hasAfterAdvice()) {
                    loadLocal(interceptorVar);
                    loadLocal(joinPointVar);
                    invokeInterface(INTERCEPTOR, Method.getMethod("void after(org.pelnolor.apm.agent.api.JoinPoint)"));
                }
                visitLabel(skip);
            }
        }

        @Override
        public void visitVarInsn(int opcode, int var) {
            super.visitVarInsn(opcode, var);
            // ctx.addLocalVar(var, argc, boxed value just stored), for locals only.
            if (capture && opcode >= ISTORE && opcode <= ASTORE && var > argc) {
                Type type = storedType(opcode);
                loadLocal(contextVar);
                push(var);
                push(argc);
                // Reloaded through super, so the original slot goes through the same remapping the
                // store just used. loadLocal instead takes an index already remapped, as for
                // contextVar.
                super.visitVarInsn(type.getOpcode(ILOAD), var);
                valueOf(type);
                invokeVirtual(CONTEXT, Method.getMethod("void addLocalVar(int, int, Object)"));
            }
        }

        @Override
        public void visitLocalVariable(String name, String desc, String signature, Label from, Label to, int index) {
            // Fills the slot-indexed names that MethodContext reads, once per slot.
            if (capture) {
                List names = MethodExceptionStack.getMethodVarList(methodId);
                // Padding with null lets any slot be set by index. Only the first name seen for a
                // slot is kept, so a slot reused by a later scope keeps its earlier name.
                while (names.size() <= index) {
                    names.add(null);
                }
                if (names.get(index) == null) {
                    names.set(index, name);
                }
            }
            super.visitLocalVariable(name, desc, signature, from, to, index);
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // catch (Throwable t) { [recordStack(t)] [jp.setException(t); i.afterThrowing(jp)] throw t; }
            Label handler = new Label();
            // A null type catches every Throwable, and the range runs from start to the handler at
            // the very end of the body.
            visitTryCatchBlock(start, handler, handler, null);
            visitLabel(handler);
            if (capture) {
                // On entry the thrown value is the only stack item, and each use duplicates it, so
                // one copy is left for the final throw.
                dup();
                invokeStatic(STACK, Method.getMethod("void recordStack(Throwable)"));
            }
            if (interceptor != null) {
                Label rethrow = new Label();
                loadLocal(joinPointVar);
                // Without a join point the entry setup was skipped, so setException and
                // afterThrowing are skipped as well.
                ifNull(rethrow);
                dup();
                loadLocal(joinPointVar);
                swap();
                invokeJoinPoint("void setException(Throwable)");
                if (interceptor.hasAfterThrowingAdvice()) {
                    loadLocal(interceptorVar);
                    loadLocal(joinPointVar);
                    invokeInterface(INTERCEPTOR, Method.getMethod("void afterThrowing(org.pelnolor.apm.agent.api.JoinPoint)"));
                }
                visitLabel(rethrow);
            }
            // Written to mv directly, so it does not pass back through this adapter's own exit
            // hook.
            mv.visitInsn(ATHROW);
            super.visitMaxs(maxStack, maxLocals);
        }

        private void loadBoxedArg(int i) {
            // loadArg takes the argument position, not the slot, so a preceding long or double
            // does not shift i.
            loadArg(i);
            valueOf(getArgumentTypes()[i]);
        }

        private void invokeJoinPoint(String method) {
            // Method.getMethod resolves unqualified names such as Object or Throwable to
            // java.lang, so only the agent's own types are spelled out in full.
            invokeInterface(JOIN_POINT, Method.getMethod(method));
        }

        /**
         * Only ISTORE reaches the default, so boolean, byte, char and short locals are all boxed
         * as Integer. valueOf leaves an Object value as it is.
         */
        private Type storedType(int opcode) {
            switch (opcode) {
            case LSTORE:
                return Type.LONG_TYPE;
            case FSTORE:
                return Type.FLOAT_TYPE;
            case DSTORE:
                return Type.DOUBLE_TYPE;
            case ASTORE:
                return OBJECT;
            default:
                return Type.INT_TYPE;
            }
        }
    }
}
