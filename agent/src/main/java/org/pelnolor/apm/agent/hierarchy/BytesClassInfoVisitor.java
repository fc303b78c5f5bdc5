/*
 * Fills a ClassInfo from the header of a class parsed from raw bytes: it sets the interface flag,
 * the supertype and the direct interfaces. Each ancestor is looked up through ClassInfo.forName,
 * so ancestors resolve recursively.
 */
package org.pelnolor.apm.agent.hierarchy;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;

class BytesClassInfoVisitor extends ClassVisitor {
	
	final ClassInfo info;
	
	BytesClassInfoVisitor(ClassInfo info, int api) {
		super(api);
		this.info = info;
	}

	@Override
	public void visit(int version, int access, String name, String signature,
			String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		if ((access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE) {
			info.isInterface = true;
		}
		// superName is null for java/lang/Object, which ends the supertype chain.
		if (superName != null)
			info.superType = ClassInfo.forName(superName);
		if (interfaces != null) {
			for (int i = 0; i < interfaces.length; i++) {
				info.interfaces.add(ClassInfo.forName(interfaces[i]));
			}
		}
	}

}
