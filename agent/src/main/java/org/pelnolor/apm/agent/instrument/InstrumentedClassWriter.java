/*
 * A ClassWriter that answers ASM's common-superclass queries, needed while computing frames, from
 * ClassInfo class-file data instead of loading classes.
 */
package org.pelnolor.apm.agent.instrument;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassWriter;
import org.pelnolor.apm.agent.hierarchy.ClassInfo;

class InstrumentedClassWriter extends ClassWriter {

	final InstrumentedClassTransformer transformer;

	InstrumentedClassWriter(InstrumentedClassTransformer transformer, ClassReader classReader, int flag) {
		super(classReader,flag);
		this.transformer = transformer;
	}
	
	/**
	 * For java/util/ArrayList and java/util/LinkedList, neither is assignable from the other and
	 * neither is an interface. ArrayList's supertypes are climbed to java/util/AbstractList, which
	 * LinkedList extends, so that name is returned.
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
		// Any merge that involves an interface falls back to java/lang/Object.
		if (c.isInterface() || d.isInterface()) {
			return "java/lang/Object";
		} else {
			do {
				c = c.getSuperType();
				// An unresolved ancestor ends the chain early, and Object is returned then.
				if(c == null) {
					InstrumentedClassTransformer.LOG.error("super type is null:" + type1);
					return "java/lang/Object";
				}
			} while (!c.isAssignableFrom(d));
			return c.getName();
		}
	}

}
