package org.pelnolor.apm.agent.instrument.classloader;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.config.JarLocator;
import org.pelnolor.apm.agent.hierarchy.StreamUtils;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 扩展类加载. Called from the prologue that LoadClassAdapter puts into every loadClass, including
 * java.lang.ClassLoader's, so it is linked from the bootstrap loader. Nothing here throws, the
 * static state needs no other agent class, and a thread already inside ExtendLoader is not let in
 * again, since logging can load classes.
 */
public class ExtendLoader {

    private static final String AGENT_PREFIX = "org.pelnolor.apm.agent.";
    private static final String EXTEND_PREFIX = "org.pelnolor.apm.extension.";
    private static final String EXTEND_ENTRY_PREFIX = EXTEND_PREFIX.replace('.', '/');
    // The JDBC advices link to java.sql, which from Java 9 on the bootstrap loader cannot see, so
    // they are defined in each loader like the extension classes.
    private static final String JDBC_PREFIX = "org.pelnolor.apm.agent.common.hive.";

    /**
     * Class files of the extension classes in the agent jar, keyed by dotted name. Filled once by
     * init.
     */
    private static volatile Map clazzBytes = new HashMap();
    /**
     * Classes already defined from those bytes, per loader. Its inner maps are HashMaps, so every
     * access holds its lock.
     */
    private static final ClassLoaderCache clazzCache = new ClassLoaderCache();
    private static final ThreadLocal inside = new ThreadLocal();
    private static AgentLogger logger;

    public static void init() {
        Map bytes = new HashMap();
        JarFile jar = null;
        try {
            jar = JarLocator.openJar(JarLocator.findAgentJar());
            Enumeration entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                String name = entry.getName();
                if ((name.startsWith(EXTEND_ENTRY_PREFIX) || name.startsWith(JDBC_PREFIX.replace('.', '/'))) && name.endsWith(".class")) {
                    String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                    bytes.put(className, StreamUtils.readBytes(jar.getInputStream(entry), true));
                }
            }
        } catch (Throwable t) {
            System.err.println("Init ExtendLoader failed: " + t);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (Exception e) {
                }
            }
        }
        clazzBytes = bytes;
    }

    public static boolean isAgentLoadClass(String className) {
        return className != null && className.startsWith(AGENT_PREFIX) && !className.startsWith(JDBC_PREFIX);
    }

    public static boolean isExtendLoadClass(String className) {
        return className != null && (className.startsWith(EXTEND_PREFIX) || className.startsWith(JDBC_PREFIX));
    }

    public static Class getClazz(ClassLoader loader, String className) {
        try {
            synchronized (clazzCache) {
                return (Class) clazzCache.getCached(loader, className);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    public static byte[] getClazzBytes(String className) {
        return (byte[]) clazzBytes.get(className);
    }

    public static void setClazzLoaderMap(ClassLoader loader, String className, Class clazz) {
        try {
            synchronized (clazzCache) {
                clazzCache.putCached(loader, className, clazz);
            }
        } catch (Throwable t) {
        }
    }

    public static void debug(String format, String arg) {
        log(format, new Object[] { arg });
    }

    public static void debug(String format, String arg1, String arg2) {
        log(format, new Object[] { arg1, arg2 });
    }

    private static void log(String format, Object[] args) {
        if (inside.get() != null) {
            return;
        }
        inside.set(Boolean.TRUE);
        try {
            if (AgentConfig.isDebugLogEnabled()) {
                if (logger == null) {
                    logger = LoggerFactory.getLogger(ExtendLoader.class);
                }
                logger.debug(format, args);
            }
        } catch (Throwable t) {
        } finally {
            inside.remove();
        }
    }
}
