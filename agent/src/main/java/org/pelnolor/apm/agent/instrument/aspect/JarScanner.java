/*
 * Reads the agent's own jar entry by entry, skipping its bundled dependency packages, and passes
 * each class's declarations through an accessor visitor chained to an advice visitor.
 * ExtendLoader.init runs after the scan, whether or not reading the jar failed.
 */
package org.pelnolor.apm.agent.instrument.aspect;

import java.io.IOException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.pelnolor.apm.agent.config.JarLocator;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.hierarchy.StreamUtils;
import org.pelnolor.apm.agent.instrument.aspect.accessor.AccessorClassVisitor;
import org.pelnolor.apm.agent.instrument.aspect.advice.AdviceClassVisitor;
import org.pelnolor.apm.agent.instrument.classloader.ExtendLoader;

/**
 * Scans the agent jar once so the accessor and advice visitors can register what each class
 * declares, then initializes ExtendLoader.
 */
public class JarScanner {

    private static final AgentLogger log = LoggerFactory.getLogger(JarScanner.class);
    public void scan() {
        final URL agentJarURL = JarLocator.findAgentJar();

        JarInputStream jarInputStream = null;
        try {
            jarInputStream = new JarInputStream(agentJarURL.openStream());
            // getNextJarEntry moves the stream to the start of each entry's data, so reading from
            // jarInputStream yields only the current entry's bytes.
            for (JarEntry jarEntry = null; (jarEntry = jarInputStream.getNextJarEntry()) != null; ) {

                // 过滤 deps 的jar包
                if (jarEntry.getName().startsWith("org/pelnolor/apm/agent/deps/")) {
                    continue;
                }

                if (jarEntry.getName().endsWith(".class")) {
                    final byte[] origin = StreamUtils.readBytes(jarInputStream, false);
                    // Only declarations are needed, so the accept below skips method bodies, debug
                    // information and stack map frames.
                    ClassReader cr = new ClassReader(origin);
                    //初始化 accessor
                    cr.accept(new AccessorClassVisitor(Opcodes.ASM9, new AdviceClassVisitor(Opcodes.ASM9, null)),
                            ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }

            }
        } catch (IOException e) {
            // An IOException ends the scan at the failing entry; entries already visited keep
            // their effects.
            log.error("sacnJar failed.", e);
        } finally {
            if (jarInputStream != null) {
                // A failure while closing is ignored so that ExtendLoader.init is still reached.
                try {
                    jarInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // 初始化 ExtendLoader
        ExtendLoader.init();
    }


}
