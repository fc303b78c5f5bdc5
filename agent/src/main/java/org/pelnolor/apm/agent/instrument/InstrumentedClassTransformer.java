/*
 * Adds accessor members, as classes load, to classes that AccessorCache has entries for. The class
 * is parsed into a ClassNode. If it already carries the InstrumentedClass annotation, its bytes
 * are returned unchanged. Otherwise AccessorWeaver writes a new class through
 * InstrumentedClassWriter, and the result is stored back in AccessorCache. Every other class, and
 * any class whose weaving throws, keeps its original bytes.
 */
package org.pelnolor.apm.agent.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.annotation.InstrumentedClass;
import org.pelnolor.apm.agent.instrument.aspect.AccessorWeaver;
import org.pelnolor.apm.agent.instrument.aspect.accessor.AccessorCache;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassWriter;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.AnnotationNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.ClassNode;

public class InstrumentedClassTransformer implements ClassFileTransformer {

	static final AgentLogger LOG = LoggerFactory.getLogger(InstrumentedClassTransformer.class);

	/**
	 * Descriptor form, Lorg/pelnolor/apm/agent/instrument/annotation/InstrumentedClass;, which is
	 * the format AnnotationNode.desc uses.
	 */
	private static final String INSTRUMENTED_CLASS_DESC = Type.getDescriptor(InstrumentedClass.class);

	private boolean hasInstrumentedAnnotation(ClassNode classNode) {
		// Only runtime-visible annotations are checked; invisible ones are kept in a separate
		// list.
		List<AnnotationNode> anns = classNode.visibleAnnotations;
		if (anns != null && anns.size() > 0) {
			for (AnnotationNode ann : anns) {
				if (INSTRUMENTED_CLASS_DESC.equals(ann.desc))
					return true;
			}
		}
		return false;
	}
	
	private ClassWriter newWriter(int flag, ClassLoader loader, ClassReader reader) {
		return new InstrumentedClassWriter(this, reader, flag);
	}

	@Override
	public byte[] transform(final ClassLoader loader, String className,
			final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
		byte[] transformedBytes = null;
		if (className == null) {
			return classfileBuffer;
		}
		if (AccessorCache.hasAccessors(className)) {
			final ClassReader cr = new ClassReader(classfileBuffer);
			
			ClassNode classNode = new ClassNode();
			// Flag 0 keeps code, debug info and frames, so the weaver gets the whole class.
			cr.accept(classNode, 0);
			// An annotated class counts as already woven, so it is not woven a second time.
			boolean isWeaved = hasInstrumentedAnnotation(classNode);
			
			if(AgentConfig.isDebugLogEnabled())
				LOG.debug("Transform addField: {}, weaved: {}", className, isWeaved);
			
			if(!isWeaved) {
				try {
					// COMPUTE_FRAMES makes the writer rebuild stack map frames, with merge types
					// resolved by InstrumentedClassWriter.
					ClassWriter cw = newWriter(ClassWriter.COMPUTE_FRAMES, loader, cr);
					AccessorWeaver weaver = new AccessorWeaver();
					transformedBytes = weaver.weave(loader, classNode, cw);
					// Stored only on success; the failure path keeps the original bytes and stores
					// nothing.
					AccessorCache.putBytes(className, transformedBytes);
				} catch (Exception ex) {
					LOG.error("Transform addField failed.", ex);
					transformedBytes = classfileBuffer;
				}
			} else {
				transformedBytes = classfileBuffer;
			}
		} else {
			transformedBytes = classfileBuffer;
		}
		return transformedBytes;
	}
	
}
