/*
 * Models where a class sits in the type hierarchy. ASM reads only the class header, either from
 * given bytes or from a class file loaded as a resource, and the supertype, direct interfaces and
 * interface flag are recorded. Names use the internal slash form, such as java/lang/Runnable.
 * forName and forBytes share one cache keyed by name. Building an entry also builds entries for
 * its ancestors through the visitors, and an entry that failed to resolve is rebuilt on the next
 * lookup. The hierarchy queries then walk these linked entries and compare names.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class ClassInfo {

	private static final AgentLogger LOG = LoggerFactory.getLogger(ClassInfo.class);
	
	private String className;
	ClassInfo superType;
	
	boolean isInterface;
	List interfaces;

	private boolean unresolved;

	/**
	 * When false, each lookup builds a new uncached instance and reads the class again.
	 */
	public static boolean enableCache = true;

	public static int cacheSize = 2000;
	
	/**
	 * Capacity is read from cacheSize once, when this class initializes, so later changes to
	 * cacheSize do not resize it.
	 */
	private static LruCache cache = new LruCache(cacheSize);
	
	/**
	 * Must be initialized before the static block at the bottom runs, because its forName calls
	 * reach isPrimitive.
	 */
	private static List primitiveNames = Arrays.asList(new String[] { "int",
			"long", "short", "float", "char", "boolean", "byte", "void" });

	private static AtomicInteger hitCount = new AtomicInteger(0);

	/**
	 * The ClassLoader that the resource constructor reads class files through; when unset, the
	 * thread's context class loader is used instead.
	 */
	public static ThreadLocal contextLoader = new ThreadLocal();

	public static final ClassInfo RUNNABLE;

	public static final ClassInfo THREAD_POOL_EXECUTOR;

	public static final ClassInfo CLASS_LOADER;

	public boolean isPrimitive() {
		return primitiveNames.contains(className);
	}

	public static ClassInfo forName(String name) {
		ClassInfo cls = null;
		if (enableCache) {
			// An unresolved entry is replaced rather than returned, so a class that was missing
			// before is tried again, for example once contextLoader holds the right loader.
			if (cache.get(name)==null || ((ClassInfo)cache.get(name)).unresolved) {
				cls = new ClassInfo(name);
				// The entry is stored only after the constructor returns, so ancestors resolved
				// during construction are cached before the class itself.
				cache.put(name, cls);
			} else {
				cls = (ClassInfo) cache.get(name);
				hitCount.incrementAndGet();
			}
		} else {
			cls = new ClassInfo(name);
		}
		return cls;
	}
	
	public static ClassInfo forBytes(String name, byte[] bytes) {
		ClassInfo cls = null;
		if (enableCache) {
			if (cache.get(name)==null || ((ClassInfo)cache.get(name)).unresolved) {
				cls = new ClassInfo(name, bytes);
				cache.put(name, cls);
			} else {
				cls = (ClassInfo) cache.get(name);
				hitCount.incrementAndGet();
			}
		} else {
			cls = new ClassInfo(name, bytes);
		}
		return cls;
	}

	/**
	 * Loads name + ".class" as a resource. Any failure, such as a missing resource or bytes ASM
	 * cannot parse, is caught and marks the instance unresolved, with no supertype and no
	 * interfaces.
	 */
	private ClassInfo(String name) {
		ClassLoader loader = (ClassLoader) contextLoader.get();
		this.className = name;
		if (isPrimitive()) {
			interfaces = Collections.EMPTY_LIST;
		} else {
			interfaces = new ArrayList();
			if (loader == null) {
				loader = Thread.currentThread().getContextClassLoader();
			}
			try {
				final InputStream is = loader.getResourceAsStream(name
						+ ".class");
				ClassVisitor ca = new ResourceClassInfoVisitor(this,
						Opcodes.ASM9);
				ClassReader cr = new ClassReader(is);
				// The ClassReader constructor has already read the whole stream, so closing it
				// here does not affect parsing.
				is.close();
				// Skipping code, debug info and frames limits parsing to the header the visitor
				// needs.
				cr.accept(ca, ClassReader.SKIP_DEBUG
						| ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
			} catch (Throwable ex) {
				unresolved = true;
				LOG.warn("class not found2:" + name);
			}
		}
	}

	/**
	 * Parses the supplied bytes instead of reading a resource, but the ancestors named in them are
	 * still read as resources through forName.
	 */
	private ClassInfo(String name, byte[] bytes) {
		ClassLoader loader = (ClassLoader) contextLoader.get();
		this.className = name;
		if (isPrimitive()) {
			interfaces = Collections.EMPTY_LIST;
		} else {
			interfaces = new ArrayList();
			if(loader == null)
				loader = Thread.currentThread().getContextClassLoader();
			try {
				ClassVisitor ca = new BytesClassInfoVisitor(this,Opcodes.ASM9);
				ClassReader cr = new ClassReader(bytes);
				cr.accept(ca, ClassReader.SKIP_DEBUG| ClassReader.SKIP_FRAMES | ClassReader.SKIP_CODE);
			} catch (Throwable ex) {
				unresolved = true;
				LOG.warn("class not found:" + name);
			}
		}
	}

	public boolean isInterface() {
		return isInterface;
	}

	public ClassInfo getSuperType() {
		return superType;
	}

	public List getInterfaces() {
		return interfaces;
	}

	public boolean hasName(String name) {
		return this.className.equals(name);
	}

	public boolean isSameAs(ClassInfo other) {
		return className.equals(other.className);
	}

	public boolean isUnresolved() {
		return unresolved;
	}

	public String getName() {
		return className;
	}

	/**
	 * Recurses through other's interfaces and then its supertype chain, comparing names. For
	 * example, CLASS_LOADER against a loader subclass climbs the subclass's supertypes until one
	 * is named java/lang/ClassLoader. An unresolved ancestor has no links, so the walk stops there
	 * and returns false unless the names already matched.
	 */
	public boolean isAssignableFrom(ClassInfo other) {
		if(isSameAs(other)) {
			return true;
		}
		Iterator it = other.getInterfaces().iterator();
		while (it.hasNext()) {
			if(this.isAssignableFrom((ClassInfo)it.next()))
				return true;
		}
		if(other.getSuperType() != null && this.isAssignableFrom(other.getSuperType()))
			return true;
		return false;
	}

	/**
	 * The same walk seen from this side: true when this class, any of its interfaces or any
	 * supertype has the given internal name.
	 */
	public boolean hasAncestor(String clsName) {
		if(className.equals(clsName)) {
			return true;
		}
		Iterator it = interfaces.iterator();
		while (it.hasNext()) {
			if(((ClassInfo)it.next()).hasAncestor(clsName))
				return true;
		}
		if(superType!=null && superType.hasAncestor(clsName))
			return true;
		return false;
	}
	
	static {
		// The final fields keep the instances built here, even if a later lookup replaces an
		// unresolved cache entry with the same name.
		RUNNABLE = forName("java/lang/Runnable");
		CLASS_LOADER = forName("java/lang/ClassLoader");
		THREAD_POOL_EXECUTOR = forName("java/util/concurrent/ThreadPoolExecutor");
	}

}
