/*
 * Wraps an ASM class visitor and hands the loadClass methods of the visited class to
 * LoadClassAdapter for rewriting, while every other method comes out as the next visitor produces
 * it. visit runs before any visitMethod and records the class's internal name, which the adapter
 * later uses as the owner of the injected defineClass call. When the class is ClassLoader itself,
 * visit also narrows which signatures are matched.
 */
package org.pelnolor.apm.agent.instrument.classloader;

import java.util.Arrays;
import java.util.List;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.Method;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 字节码拦截
 */
public class ClassLoaderVisitor extends ClassVisitor {

	private static final AgentLogger logger = LoggerFactory.getLogger(ClassLoaderVisitor.class);

	private static final Type classLoaderType = Type.getType(ClassLoader.class);
	
	private static final Method loadClassByName = new Method("loadClass",
            Type.getType(Class.class), new Type[]{Type.getType(String.class)});
	
	private static final Method loadClassWithResolve = new Method("loadClass",
            Type.getType(Class.class), new Type[]{Type.getType(String.class), Type.getType(boolean.class)});

	/**
	 * Signatures whose methods get rewritten: loadClass(String) and loadClass(String, boolean) for
	 * every class except ClassLoader itself.
	 */
	List matchedMethods = Arrays.asList(loadClassByName, loadClassWithResolve);
	String className;

	public ClassLoaderVisitor(ClassVisitor cv) {
		super(Opcodes.ASM9, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		this.className = name;
		// 当是ClassLoader时
		if(classLoaderType.getInternalName().equals(name)){
			// For java/lang/ClassLoader only the one-argument loadClass is rewritten, and the
			// two-argument form is left as it is.
			matchedMethods = Arrays.asList(loadClassByName);
			if (AgentConfig.isDebugLogEnabled())
				logger.debug("class transformer: Updated classloader matcher for {}", name);
		}
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor methodVisitor = super.visitMethod(access, name, desc, signature, exceptions);
        // Method equality compares name and descriptor only, so access flags and declared
        // exceptions do not affect the match.
        Method currentMethod = new Method(name, desc);
        if (matchedMethods.contains(currentMethod)) {
            methodVisitor = new LoadClassAdapter(this, Opcodes.ASM9, methodVisitor, access, name, desc);
        }
        return methodVisitor;
    }
}
