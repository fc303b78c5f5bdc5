/*
 * Injects a prologue at the start of a rewritten loadClass method that can return before the
 * original body runs. Names accepted by ExtendLoader.isAgentLoadClass are delegated to the system
 * class loader, unless this loader is the system loader. Names accepted by isExtendLoadClass are
 * served from ExtendLoader's per-loader class cache, or defined from bytes that ExtendLoader
 * supplies and then cached. Every other case jumps to the end label and continues into the
 * unchanged body. The owner visitor must already have visited the class header, because its
 * recorded name is the owner of the defineClass call.
 */
package org.pelnolor.apm.agent.instrument.classloader;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.Label;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.AdviceAdapter;

/**
 * ClassLoader.loadClass()字节码拦截方法适配器<br/>
 * 把原类替换后，添加的逻辑
 */
class LoadClassAdapter extends AdviceAdapter {

	/**
	 * Supplies the internal name of the class being rewritten, read when the defineClass
	 * instruction is emitted.
	 */
	final ClassLoaderVisitor owner;
	
	LoadClassAdapter(ClassLoaderVisitor owner, int api, MethodVisitor mv, int access, String name, String desc) {
        super(api, mv, access, name, desc);
        this.owner = owner;
    }

    @Override
    protected void onMethodEnter() {
    	
        // 在loadClass方法开头插入：agent的类交给系统类加载器加载，
        // 扩展的类优先取缓存的类，否则用缓存的字节码定义并缓存

        Label agentLoadLabel = new Label();
        Label compareLoaderLabel = new Label();
        Label systemClassLoaderLabel = new Label();
        Label systemLoadLabel = new Label();
        Label extendLoadLabel = new Label();
        Label cacheClassLabel = new Label();
        Label getCachedLabel = new Label();
        Label otherLabel = new Label();
        Label returnCachedLabel = new Label();
        Label extendLoadBytesLabel = new Label();
        Label checkBytesLabel = new Label();
        Label checkDefinedLabel = new Label();
        Label cacheClassBytesLabel = new Label();

        String extendLoader = Type.getType(ExtendLoader.class).getInternalName();

        visitLabel(agentLoadLabel);
        loadArg(0); //className
        // Argument 0 is the requested class name; a false result skips straight to the extension
        // check.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "isAgentLoadClass","(Ljava/lang/String;)Z", false);
        ifZCmp(Opcodes.IFEQ, extendLoadLabel);

        visitLabel(systemClassLoaderLabel);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/ClassLoader", "getSystemClassLoader","()Ljava/lang/ClassLoader;", false);
        int sysCLVar = newLocal(Type.getType("Ljava/lang/ClassLoader;"));
        storeLocal(sysCLVar);

        visitLabel(compareLoaderLabel);
        loadThis();
        loadLocal(sysCLVar);
        // If this loader is the system loader, delegating would re-enter this same method, so
        // control jumps past the prologue to the original body.
        ifCmp(Type.getType("Ljava/lang/ClassLoader;"), IFEQ, otherLabel); // sysCL和this不等

        visitLabel(systemLoadLabel);
        push("SystemClassLoader load Class:{}");
        loadArg(0); // class name
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "debug","(Ljava/lang/String;Ljava/lang/String;)V", false);
        loadLocal(sysCLVar);
        loadArg(0);
        // The system loader's result is returned directly, so the original method body does not
        // run for agent classes.
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/ClassLoader", "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", false);
        visitInsn(ARETURN);


        visitLabel(extendLoadLabel);
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "isExtendLoadClass","(Ljava/lang/String;)Z", false);
        // Names that are neither agent nor extension classes go to the original body.
        ifZCmp(Opcodes.IFEQ, otherLabel);

        visitLabel(getCachedLabel);
        push("ClassLoader[{}] attempt to load class:{}");
        loadThis();
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
        mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;", false);
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "debug","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", false);

        // ExtendLoader.getClazz(this, className)
        loadThis();
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "getClazz","(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;", false);
        // ifNull consumes the looked-up class, so on a hit getClazz is called a second time below
        // to put the class back on the stack for the return.
        ifNull(cacheClassBytesLabel);

        visitLabel(returnCachedLabel);
        push("Load cached class:{}");
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "debug","(Ljava/lang/String;Ljava/lang/String;)V", false);

        // this, className 存在
        loadThis();
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "getClazz","(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/lang/Class;", false);
        visitInsn(ARETURN);
        
        /** 不存在的情况 cache 逻辑 */
        visitLabel(cacheClassBytesLabel);
        loadArg(0);
        // Reached only when no class is cached for this loader and name.
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "getClazzBytes","(Ljava/lang/String;)[B", false);
        int bytesVar = newLocal(Type.getType("[B"));
        storeLocal(bytesVar);

        visitLabel(checkBytesLabel);
        mv.visitVarInsn(ALOAD, bytesVar);
        // Without bytes there is nothing to define, so normal loading proceeds.
        ifNull(otherLabel);
        visitLabel(extendLoadBytesLabel);
        push("Load cached bytes:{}");
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "debug","(Ljava/lang/String;Ljava/lang/String;)V", false);

        /** 把cache的对象加载 */
        loadThis();
        loadArg(0);
        loadLocal(bytesVar);
        push(0);
        loadLocal(bytesVar);
        arrayLength();
        // this.defineClass(class_name, b, 0, b.length);
        mv.visitMethodInsn(INVOKEVIRTUAL, owner.className, "defineClass","(Ljava/lang/String;[BII)Ljava/lang/Class;", false);
        int defineVar = newLocal(Type.getType("Ljava/lang/Class;"));
        storeLocal(defineVar);

        visitLabel(checkDefinedLabel);
        loadLocal(defineVar);
        ifNull(otherLabel);

        visitLabel(cacheClassLabel);
        push("Cache class:{}");
        loadArg(0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "debug","(Ljava/lang/String;Ljava/lang/String;)V", false);
        loadThis();
        loadArg(0);
        loadLocal(defineVar);
        // ExtendLoader.setClazzLoaderMap(this, className, defineVar);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, extendLoader, "setClazzLoaderMap","(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/Class;)V", false);

        loadLocal(defineVar);
        visitInsn(ARETURN);


        /* 以下逻辑不变 */
        visitLabel(otherLabel);
        // All early returns are emitted above, and this label is the only way into the untouched
        // original code.
        super.onMethodEnter();
    }
}
