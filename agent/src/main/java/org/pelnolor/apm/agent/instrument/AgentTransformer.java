/*
 * Rewrites classes as the JVM loads them. transform records the defining loader in
 * ClassInfo.contextLoader, skips classes by name prefix, and then uses a ClassInfo built from the
 * incoming bytes to choose a path. ClassLoader subclasses go through ClassLoaderVisitor.
 * Thread-pool executors get RunnableEnterAdapter when async support is on. Non-interface classes
 * with an aspect or in an exception package get AspectClassVisitor, which works on the executor
 * output when both apply. transformByName and retransformClass apply the aspect weaving to classes
 * that are already loaded.
 */
package org.pelnolor.apm.agent.instrument;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.MonitorFlags;
import org.pelnolor.apm.agent.exception.TransformClassException;
import org.pelnolor.apm.agent.hierarchy.ClassInfo;
import org.pelnolor.apm.agent.instrument.aspect.AspectClassVisitor;
import org.pelnolor.apm.agent.instrument.classloader.ClassLoaderVisitor;
import org.pelnolor.apm.agent.instrument.executor.RunnableEnterAdapter;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassWriter;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.util.CheckClassAdapter;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.util.TraceClassVisitor;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AspectRegistry;

public class AgentTransformer implements ClassFileTransformer {

	static final AgentLogger LOG = LoggerFactory.getLogger(AgentTransformer.class);

	// Jetty thread pool
	private static final String QUEUED_THREAD_POOL_CLASS = "org.eclipse.jetty.util.thread.QueuedThreadPool";

	/**
	 * These classes can't be instrumented.
	 */
	static final String[] SKIPPED_PREFIXES = new String[] { "org/pelnolor/apm/agent/", "org/pelnolor/apm/extension/trace/", "org/pelnolor/apm/a/a/",
			"sun/reflect/", "com/sun/",
			"javax/", "sun/security/", "java/util/", "java/io/",
			"java/awt/", "java/applet/", "org/w3c/", "org/omg/", "sun/",
			"java/", "net/sf/cglib/", "org/objectweb/asm/",
			"aj/org/objectweb/asm/", "org/aspectj/", "org/apache/jsp/",
			"org/springframework/boot/loader/jar/JarURLConnection"};

	/**
	 * These classes should not be skipped
	 */
	static final String[] INSTRUMENTABLE_PREFIXES = new String[] {
		"sun/net/www/protocol/http/HttpURLConnection",
		"sun/net/www/protocol/https/HttpsURLConnectionImpl",
		"java/sql/",
		"javax/servlet/",
		"java/lang/ClassLoader",
		"java/lang/Runnable", 
		"java/lang/Thread",
		"java/lang/Throwable",
		"java/util/concurrent/ThreadPoolExecutor", 
		"com/sun/faces/renderkit/html_basic/HtmlResponseWriter" };

	/**
	 * Whether the given class must be left untouched.
	 */
	public static boolean isSkipped(final String className) {
		// The allow-list is checked first, so java/sql/Connection is instrumented even though
		// java/ is a skipped prefix, while java/util/HashMap matches java/util/ and is skipped.
		for (String prefix : INSTRUMENTABLE_PREFIXES) {
			if (className.startsWith(prefix))
				return false;
		}
		for (String prefix : SKIPPED_PREFIXES) {
			if (className.startsWith(prefix))
				return true;
		}
		return false;
	}

	/**
	 * flags are passed through, but loader is unused; TransformClassWriter resolves types through
	 * ClassInfo.
	 */
	private ClassWriter newWriter(int flags, ClassLoader loader,
			ClassReader reader) {
		return new TransformClassWriter(this, reader, flags);
	}

	@Override
	public byte[] transform(final ClassLoader loader, String className,
			final Class<?> classBeingRedefined,
			final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
		byte[] transformedBytes = null;
		try {

			if (className == null) {
				return classfileBuffer;
			}

			// Set before any ClassInfo lookup, so referenced classes are read through the defining
			// loader. A null loader, as for bootstrap classes, makes ClassInfo fall back to the
			// thread's context loader.
			ClassInfo.contextLoader.set(loader);

			if (isSkipped(className)) {
				return classfileBuffer;
			}

			// Built from classfileBuffer because the class is not loaded yet; its ancestors are
			// read as resources.
			ClassInfo classInfo = ClassInfo.forBytes(className, classfileBuffer);
			
			// A ClassLoader subclass takes only this path and is never woven with aspects.
			boolean isClassLoader = ClassInfo.CLASS_LOADER.isAssignableFrom(classInfo);

			// 增强ClassLoader子类
			if (isClassLoader) {
				if(AgentConfig.isDebugLogEnabled())
					LOG.debug("Transform classLoader: {}", className);
				final ClassReader cr = new ClassReader(classfileBuffer);
				ClassWriter cw = newWriter(ClassWriter.COMPUTE_FRAMES, loader, cr);
				// SKIP_FRAMES with COMPUTE_FRAMES rebuilds every frame, which relies on
				// getCommonSuperClass in TransformClassWriter.
				cr.accept(new ClassLoaderVisitor(new VersionConvertingVisitor(cw)), ClassReader.SKIP_FRAMES);
				transformedBytes = cw.toByteArray();
				// Dotted form is used for the trace dump and the error log below.
				className = className.replace('/', '.');
			} else {

				boolean isTransformed = false;
				String cleanClassName = className.replace('/', '.');
				
				// 增强Executor类
				if (AgentConfig.isAsyncEnabled() 
						&& (ClassInfo.THREAD_POOL_EXECUTOR.equals(classInfo) 
						|| QUEUED_THREAD_POOL_CLASS.equals(cleanClassName))
						&& !classInfo.isInterface()) {
					// ClassInfo keeps Object's equals, so only the very instance forBytes returned
					// from the cache matches THREAD_POOL_EXECUTOR, while Jetty's pool is matched
					// by name; subclasses of either do not take this path.
					if(AgentConfig.isDebugLogEnabled())
						LOG.debug("Transform Executor: {}", className);
					final ClassReader executorCr = new ClassReader(classfileBuffer);
					ClassWriter executorCw = newWriter(ClassWriter.COMPUTE_MAXS + ClassWriter.COMPUTE_FRAMES, loader, executorCr);
					ClassVisitor executorCv = new CheckClassAdapter(executorCw);
					executorCr.accept(new RunnableEnterAdapter(new VersionConvertingVisitor(executorCv)), ClassReader.SKIP_FRAMES);
					transformedBytes = executorCw.toByteArray();
					isTransformed = true;
				}

				// 常规增强类
				if (!classInfo.isInterface()) {
					// Aspects are looked up by dotted name. When the executor path already ran,
					// its output is the input here, so both rewrites end up in one class.
					if (AspectRegistry.hasAspectFor(cleanClassName) || isExceptionPackage(cleanClassName)) {
						if(AgentConfig.isDebugLogEnabled())
							LOG.debug("Transform class: {}", className);
						final ClassReader cr = transformedBytes == null ? new ClassReader(classfileBuffer) : new ClassReader(transformedBytes);
						ClassWriter cw = newWriter(ClassWriter.COMPUTE_MAXS + ClassWriter.COMPUTE_FRAMES, loader, cr);
						// VersionConvertingVisitor inlines JSR/RET, for which frames cannot be computed.
						ClassVisitor cv = new VersionConvertingVisitor(new CheckClassAdapter(cw));
						cv = new AspectClassVisitor(Opcodes.ASM9, cv, loader, cleanClassName);
						cr.accept(cv, ClassReader.SKIP_FRAMES);
						transformedBytes = cw.toByteArray();
						isTransformed = true;
					}
				}

				// An unchanged class returns the original array, which the trace check below
				// recognizes by identity and skips.
				if (!isTransformed)
					transformedBytes = classfileBuffer;
			}

			if (AgentConfig.isTraceLogEnabled()) {
				// Before-and-after listings are written only when a new array was produced.
				if (transformedBytes != classfileBuffer && (transformedBytes != null || isClassLoader)) {
					PrintWriter newOut = null;
					PrintWriter oldOut = null;
					try {
						// createTempFile adds a unique part to each name, so repeated loads of one
						// class keep their earlier dumps.
						File oldFile = File.createTempFile(className.replace('/', '_'), ".old");
						oldOut = new PrintWriter(oldFile);
						dumpBytecode(classfileBuffer, oldOut);
						LOG.trace("Wrote " + oldFile.getAbsoluteFile());
						File newFile = File.createTempFile(
								className.replace('/', '_'), ".new");
						newOut = new PrintWriter(newFile);
						dumpBytecode(transformedBytes, newOut);
						LOG.trace("Wrote " + newFile.getAbsolutePath());
					} catch (Exception e) {
						LOG.error("Wrote bytecode to temp folder failed.", e);
					} finally {
						if (oldOut != null) {
							oldOut.close();
						}
						if (newOut != null) {
							newOut.close();
						}
					}
				}
			}
			return transformedBytes;
		} catch (final Throwable ex) {
			LOG.error("Fail to tranform class:" + className + ", [loader] : "
							+ (loader == null ? "NULL" : loader), ex);
			return null;
		}
	}

	private boolean isExceptionPackage(String className) {
		return MonitorFlags.isExceptionPackage(className);
	}

	/**
	 * EXPAND_FRAMES prints frames in full rather than in compressed form.
	 */
	public static void dumpBytecode(byte[] classfileBuffer, PrintWriter writer) {
		ClassReader cr = new ClassReader(classfileBuffer);
		cr.accept(new TraceClassVisitor(writer), ClassReader.EXPAND_FRAMES);
		writer.flush();
	}

	/**
	 * Weaves aspects into an already loaded class, reading its class file through classLoader
	 * rather than taking bytes from the JVM. Unlike transform, it does no version conversion and
	 * no executor rewrite. When dump is true, the output is also printed to System.out and
	 * checked. Any Exception comes back wrapped in TransformClassException.
	 */
	public byte[] transformByName(ClassLoader classLoader, String className, boolean dump) throws TransformClassException {
		if (AgentConfig.isDebugLogEnabled()) {
			LOG.debug("Begin to transform class: " + className);
		}
		try {
			// The class file is read through classLoader, which may see classes the system loader
			// does not.
			final InputStream is = classLoader.getResourceAsStream(className.replace('.', '/') + ".class");
			final ClassReader cr = new ClassReader(is);
			is.close();
			ClassWriter cw = newWriter(ClassWriter.COMPUTE_MAXS + ClassWriter.COMPUTE_FRAMES, classLoader, cr);
			ClassVisitor cv = cw;
			if (dump) {
				TraceClassVisitor tcv = new TraceClassVisitor(cw, new PrintWriter(System.out));
				cv = new CheckClassAdapter(tcv, true);
			}
			cv = new AspectClassVisitor(Opcodes.ASM9, cv, classLoader, className);
			cr.accept(cv, ClassReader.SKIP_FRAMES);
			return cw.toByteArray();
		} catch (Exception e) {
			throw new TransformClassException(className, e);
		}
	}

	/**
	 * Swaps the loaded class's bytecode through Instrumentation.redefineClasses; a null inst
	 * raises NullPointerException with a hint about the -javaagent option.
	 */
	private void redefineClass(Instrumentation inst, Class<?> clazz, byte[] bytes) throws ClassNotFoundException, UnmodifiableClassException {
		ClassDefinition[] definitions = new ClassDefinition[] { new ClassDefinition(clazz, bytes) };
		if(inst!=null)
			inst.redefineClasses(definitions);
		else
			throw new NullPointerException("The instrumentation is null,check your vm args -javaagent.");
	}
	
	/**
	 * Returns false and changes nothing when clazz has no aspect. Otherwise it redefines clazz and
	 * calls itself for each superclass up to, but excluding, Object, ignoring those results. A
	 * null loader is replaced by the system class loader before any class file is read.
	 */
	public boolean retransformClass(final Instrumentation inst, Class<?> clazz, ClassLoader classLoader) throws ClassNotFoundException, UnmodifiableClassException, TransformClassException {
		if (classLoader == null)
			classLoader = ClassLoader.getSystemClassLoader();
		String className = clazz.getName().replace('/', '.');
		if(AspectRegistry.hasAspectFor(className)) {
			byte[] bytes = transformByName(classLoader, clazz.getName(), false);
			redefineClass(inst, clazz, bytes);
		} else {
			return false;
		}
		do {
			clazz = clazz.getSuperclass();
			if (Object.class.equals(clazz) || clazz == null)
				break;
			this.retransformClass(inst, clazz, classLoader);
		} while (true);
		return true;
	}

}
