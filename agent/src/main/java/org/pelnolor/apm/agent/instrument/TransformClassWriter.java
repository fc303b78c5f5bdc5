/*
 * Resolves ASM's common-superclass queries during frame computation from ClassInfo data read from
 * class files, so no class is loaded to answer them.
 */
package org.pelnolor.apm.agent.instrument;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassWriter;
import org.pelnolor.apm.agent.hierarchy.ClassInfo;

class TransformClassWriter extends ClassWriter {

	final AgentTransformer transformer;

	TransformClassWriter(AgentTransformer transformer, ClassReader classReader, int flag) {
		super(classReader,flag);
		this.transformer = transformer;
	}
	
	/**
	 * Example: merging java/util/ArrayList with java/util/LinkedList climbs ArrayList's supertypes
	 * until java/util/AbstractList is assignable from LinkedList, and returns that name.
	 */
	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		ClassInfo c, d;
		c = ClassInfo.forName(type1);
		d = ClassInfo.forName(type2);
		if (c.isAssignableFrom(d)) {
			return type1;
		}
		if (d.isAssignableFrom(c)) {
			return type2;
		}
		// When either side is an interface, Object is used as the merge type.
		if (c.isInterface() || d.isInterface()) {
			return "java/lang/Object";
		} else {
			do {
				c = c.getSuperType();
				// A chain that ends early, for example at an unresolved ancestor, falls back to
				// Object.
				if(c == null) {
					AgentTransformer.LOG.error("super type is null:" + type1);
					return "java/lang/Object";
				}
			} while (!c.isAssignableFrom(d));
			return c.getName();
		}
	}

}
