/*
 * Forces the JVM to redefine ClassLoader, Throwable and the JDK's internal HttpURLConnection, plus
 * ThreadPoolExecutor when async support is enabled. Each class's bytes come from AccessorCache
 * when it holds an entry under the slash-separated class name. Otherwise they come from the
 * class's own .class resource, with ResourceFinder as the fallback. A class whose bytes can't be
 * located or read is logged and left out, and everything collected goes to
 * Instrumentation.redefineClasses in a single call.
 */
package org.pelnolor.apm.agent.hierarchy;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.instrument.aspect.accessor.AccessorCache;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class ClassRedefiner {
    private static final AgentLogger LOG = LoggerFactory.getLogger(ClassRedefiner.class);

    public static void redefineCoreClasses(Instrumentation instr) throws ClassNotFoundException,
                                                                 UnmodifiableClassException {
        // Class.forName throws ClassNotFoundException on a JVM without this internal class, which
        // ends the method before anything is redefined.
        redefineClasses(instr, ClassLoader.class, Throwable.class, Class.forName("sun.net.www.protocol.http.HttpURLConnection"));

        if (AgentConfig.isAsyncEnabled()) {
            redefineClasses(instr, ThreadPoolExecutor.class);
        }
    }

    /**
     * 重新定义类的内容
     *
     * @param instr   使用instrument定义开启的
     * @param classes 被重新定义的类
     */
    private static void redefineClasses(Instrumentation instr, Class... classes) throws ClassNotFoundException,
                                                                                UnmodifiableClassException {
        List list = new ArrayList();

        for (Class klazz : classes) {

            // 运行日志
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("Force redefine class {}", klazz.getName());
            }

            // 如果不在AccessorCache中，就读取类的字节码
            // 存放进一个ClassDefinition对象，然后存放进list
            // 否则，使用AccessorCache得到变量字节
            if (null == AccessorCache.getBytes(klazz.getName().replace('.', '/'))) {
                // classname.class
                String resourceName = Type.getInternalName(klazz) + ".class";

                // 通过类自身查找字节码资源
                URL resourceLocation = klazz.getResource("/" + resourceName);

                // 找不到时交给资源查找器
                if (null == resourceLocation) {
                    // Used only when the class itself yields no URL for its class file.
                    resourceLocation = ResourceFinder.getInstance().findResource(resourceName);
                }

                // 找到资源则读入class字节码
                if (null != resourceLocation) {
                    try {
                        byte[] bytes = StreamUtils.readBytes(resourceLocation.openStream(), true);
                        list.add(new ClassDefinition(klazz, bytes));
                    } catch (Exception e) {
                        // A read failure skips only this class; the rest of the batch is still
                        // redefined.
                        LOG.error("Unable to redefine " + klazz.getName(), e);
                    }
                }
                // 找不到资源则输出错误日志
                else {
                    LOG.error("Unable to find resource to redefine " + klazz.getName());
                }

            }
            // 使用缓存的accessor获取字节
            else {
                // Bytes already held in AccessorCache take priority over the class file on disk.
                byte[] bytes = AccessorCache.getBytes(klazz.getName().replace('.', '/'));
                list.add(new ClassDefinition(klazz, bytes));
            }
        }

        // 批量重新定义list中的类
        if (!list.isEmpty()) {
            // One batch call for all collected classes. A rejection raises
            // UnmodifiableClassException or another exception to the caller of
            // redefineCoreClasses. Nothing is redefined when no bytes were found.
            instr.redefineClasses((ClassDefinition[]) list.toArray(new ClassDefinition[0]));
        }
    }
}
