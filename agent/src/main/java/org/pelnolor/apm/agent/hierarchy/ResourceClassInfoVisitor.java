/*
 * Same header extraction as the bytes-based visitor. It is used when ClassInfo reads the class
 * file as a resource through a class loader.
 */
package org.pelnolor.apm.agent.hierarchy;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;

class ResourceClassInfoVisitor extends ClassVisitor {
	
	final ClassInfo info;
	
	ResourceClassInfoVisitor(ClassInfo info, int api) {
		super(api);
		this.info = info;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		super.visit(version, access, name, signature, superName, interfaces);
		if((access & Opcodes.ACC_INTERFACE) == Opcodes.ACC_INTERFACE) {
			info.isInterface = true;
		}
		if(superName!=null)
			info.superType = ClassInfo.forName(superName);
		if(interfaces != null) {
			for(int i=0; i<interfaces.length; i++) {
				// Each forName call may read another class file, so visiting one class pulls in
				// its whole ancestry.
				info.interfaces.add(ClassInfo.forName(interfaces[i]));
			}
		}
	}

}
