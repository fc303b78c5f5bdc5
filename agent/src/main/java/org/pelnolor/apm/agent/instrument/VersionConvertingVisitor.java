/*
 * Passes a class through unchanged apart from two rewrites made before the next visitor sees it:
 * an out-of-range class version becomes Java 6, and each method body has its JSR/RET subroutines
 * inlined.
 */
package org.pelnolor.apm.agent.instrument;

import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.commons.JSRInlinerAdapter;

public class VersionConvertingVisitor extends ClassVisitor {
	private static final AgentLogger LOG = LoggerFactory.getLogger(VersionConvertingVisitor.class);

	public VersionConvertingVisitor(ClassVisitor cv) {
		super(Opcodes.ASM9, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		// Class versions below 1.5 or above 100 are rewritten to 1.6
		if (version < Opcodes.V1_5 || version > 100) {
			// ASM packs the minor version into the upper 16 bits, so a class with a nonzero minor
			// version also exceeds 100 and is rewritten.
			int ncv = Opcodes.V1_6;
			LOG.debug("Converting {} from version {} to {}", name, version, ncv);
			version = ncv;
		}
		super.visit(version, access, name, signature, superName, interfaces);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc,
			String signature, String[] exceptions) {
		// Wrapping what the next visitor returns means the code written out is free of JSR/RET, so
		// frames can be computed for it.
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		return new JSRInlinerAdapter(mv, access, name, desc, signature, exceptions);
	}
	
}
