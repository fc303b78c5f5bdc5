/*
 * Scans the compiled bytes of an advice class with AdviceClassVisitor, then looks up what it
 * registered under the class's binary name through the static AspectDefinitionRegistry lookups.
 * Each test scans one advice class. It then checks either the registered definition's reentrancy,
 * scope, match mode and pointcut matcher, or that no definition comes back at all. A null lookup
 * is the only sign that a scan was refused, so the last two tests rest on it.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.hive.DriverManagerInterceptor;
import org.pelnolor.apm.agent.common.hive.ResultSetGetAdvice;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.extension.servlet.status.SetStatusAdvice;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinition;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;

/**
 * The advice classes' AdvicePointCut annotations, read as JarScanner reads them, become the
 * registered aspect definitions.
 */
public class AdviceClassVisitorTest {

    /**
     * Three class names against two method names make lists of unequal length, and the last test
     * expects the visitor to register nothing for this class.
     */
    @AdvicePointCut(matchClasses = {"a.A", "b.B", "c.C"}, matchMethods = {"x", "y"}, matchParams = "(..)")
    static class MismatchedAdvice {
    }

    /**
     * Returns null when the scan leaves no definition under the class's name.
     */
    private static AspectDefinition scan(Class<?> advice) throws IOException {
        // getName gives the binary name, so for the nested MismatchedAdvice the path ends in
        // AdviceClassVisitorTest$MismatchedAdvice.class, which is the file the compiler writes.
        InputStream in = advice.getResourceAsStream("/" + advice.getName().replace('.', '/') + ".class");
        try {
            // The skip flags mean method bodies, debug information and frames are not read, so the
            // visitor works from class-level structure and annotations only.
            new ClassReader(in).accept(new AdviceClassVisitor(Opcodes.ASM9, null),
                    ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } finally {
            // Closing in finally releases the stream even when parsing throws.
            in.close();
        }
        // The key is the same binary name used for the resource, so nested classes are found with
        // their '$'.
        return AspectDefinitionRegistry.getAspect(advice.getName());
    }

    @Test
    public void nestScopeAndTypeAreRegistered() throws IOException {
        // ResultSetGetAdvice is expected to yield a reentrant definition with scope "ignoreSql",
        // UAM match mode and a guard stored under its name.
        AspectDefinition def = scan(ResultSetGetAdvice.class);
        assertTrue(def.isReentrant());
        assertEquals("ignoreSql", def.getScope());
        assertEquals(ApplicationType.UAM, def.getMatchMode());
        assertNotNull(AspectDefinitionRegistry.getGuard(ResultSetGetAdvice.class.getName()));
    }

    @Test
    public void singleValuesAreSpreadOverEveryParameterAlternative() throws IOException {
        // One annotation value is expected to apply to every parameter alternative, so both
        // descriptors below must match.
        AspectDefinition def = scan(DriverManagerInterceptor.class);
        assertEquals(ApplicationType.APM, def.getMatchMode());
        assertFalse(def.isReentrant());
        // the private static method that Transaction recognises by its description
        assertTrue(def.getPointcut().getMatcher().matchesSignature(new MethodSignature(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "java/sql/DriverManager", "getConnection",
                "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/Class;)Ljava/sql/Connection;", null)));
        // The owner is written with dots here and the third parameter is a ClassLoader, and the
        // matcher is still expected to accept it.
        assertTrue(def.getPointcut().getMatcher().matchesSignature(new MethodSignature(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC, "java.sql.DriverManager", "getConnection",
                "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/ClassLoader;)Ljava/sql/Connection;", null)));
        // Same owner and descriptor as the first check but public access, which must not match, so
        // access flags take part in the match.
        assertFalse(def.getPointcut().getMatcher().matchesSignature(new MethodSignature(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "java/sql/DriverManager", "getConnection",
                "(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/Class;)Ljava/sql/Connection;", null)));
    }

    @Test
    public void disabledAdviceIsNotRegistered() throws IOException {
        // SetStatusAdvice is expected to leave no definition behind.
        assertNull(scan(SetStatusAdvice.class));
    }

    @Test
    public void listsOfDifferentLengthsAreRejected() throws IOException {
        assertNull(scan(MismatchedAdvice.class));
    }
}
