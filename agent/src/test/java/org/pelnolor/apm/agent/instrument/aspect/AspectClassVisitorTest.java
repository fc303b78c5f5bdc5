/*
 * Registers advice classes by name against pointcuts on WeaveTarget, weaves that class through
 * AgentTransformer.transform and defines the result in a fresh child loader. The woven methods are
 * then called by reflection. The advices write to the static EVENTS list, and each test compares
 * that list with the expected call order. Global MonitorFlags and package prefixes are changed
 * only around weaving and restored in finally blocks, so other tests see the original values.
 */
package org.pelnolor.apm.agent.instrument.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.LogType;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.config.MonitorFlags;
import org.pelnolor.apm.agent.hierarchy.StreamUtils;
import org.pelnolor.apm.agent.instrument.AgentTransformer;
import org.pelnolor.apm.agent.instrument.exception.ExceptionRecord;
import org.pelnolor.apm.agent.instrument.exception.ExceptionRecordHolder;
import org.pelnolor.apm.agent.instrument.exception.LocalVariable;
import org.pelnolor.apm.agent.instrument.exception.MethodContext;
import org.pelnolor.apm.agent.instrument.exception.MethodExceptionStack;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.AspectRegistry;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.CompositeExpression;

import com.example.WeaveTarget;

/**
 * Weaves com.example.WeaveTarget through AgentTransformer.transform, as at load time, defines
 * the result in a throwaway loader and calls it.
 */
public class AspectClassVisitorTest {

    /**
     * Static because advices are registered by class name and created by the weaving code, so the
     * test holds no instance to ask; it is cleared before every test.
     */
    static final List<String> EVENTS = new ArrayList<String>();
    /**
     * The exception the last onExit saw, checked by identity against what the caller catches.
     */
    static Throwable seen;

    /**
     * Asks for every join-point field it prints. onException writes the "before" entry: as the
     * expected lists show, it runs on entry to every advised call, throwing or not.
     */
    public static class Recorder implements FullAdvice {
        private final SpanFlags flags = new SpanFlags().withSignature().withArgs().withException().withReturnObject()
                .withArg0();

        public SpanFlags getFlags() {
            return flags;
        }

        public void onException(JoinPoint jp) {
            EVENTS.add("before " + jp.getSignature().getName() + Arrays.toString(jp.getArgs()) + " arg0=" + jp.getArg0());
        }

        public void onExit(JoinPoint jp) {
            seen = jp.getException();
            EVENTS.add("after " + jp.getSignature().getName() + " return=" + jp.getReturnObject() + " exception=" + seen);
        }
    }

    /**
     * Asks only for the receiver and logs its simple class name.
     */
    public static class ThisAdvice implements FullAdvice {
        private final SpanFlags flags = new SpanFlags().withThat();

        public SpanFlags getFlags() {
            return flags;
        }

        public void onException(JoinPoint jp) {
            EVENTS.add("this-before " + jp.getThat().getClass().getSimpleName());
        }

        public void onExit(JoinPoint jp) {
            EVENTS.add("this-after");
        }
    }

    /** LogType is switched off in MonitorFlags, so its interceptor hands out no join point. */
    public static class OffAdvice implements FullAdvice, LogType {
        private final SpanFlags flags = new SpanFlags().withThat();

        public SpanFlags getFlags() {
            return flags;
        }

        public void onException(JoinPoint jp) {
            EVENTS.add("off-before");
        }

        public void onExit(JoinPoint jp) {
            EVENTS.add("off-after");
        }
    }

    /**
     * Recorder matches every method of WeaveTarget; ThisAdvice matches both and square. Recorder
     * is registered first, which makes it the outer wrapper in severalAdvicesWrapInListOrder.
     */
    @BeforeClass
    public static void registerAspects() {
        String target = WeaveTarget.class.getName();
        AspectRegistry.addAnnotationAspect(Recorder.class.getName(), new CompositeExpression("*", "*", target, "*", "(..)"));
        AspectRegistry.addAnnotationAspect(ThisAdvice.class.getName(), new CompositeExpression("*", "*", target, "both", "(..)"));
        // the static square has no receiver: this advice is left out there
        AspectRegistry.addAnnotationAspect(ThisAdvice.class.getName(), new CompositeExpression("*", "*", target, "square", "(..)"));
        AspectRegistry.addAnnotationAspect(OffAdvice.class.getName(),
                new CompositeExpression("*", "*", WeaveTarget.Quiet.class.getName(), "*", "(..)"));
    }

    @Before
    public void clear() {
        EVENTS.clear();
    }

    @Test
    public void advisesEachReturnKindAndLeavesConstructorsAlone() throws Exception {
        Object target = newTarget();
        // The "*" method pattern still leaves constructors unadvised, so building the target logs
        // nothing.
        assertEquals("constructor", new ArrayList<String>(), EVENTS);

        // call finds the method by name alone; the arguments arrive boxed and reflection unboxes
        // them.
        assertEquals(5, call(target, "sum", 2, 3));
        assertEquals(42L, call(target, "twice", 21L));
        assertEquals(2.5d, call(target, "half", 5.0d));
        assertEquals("hi bob", call(target, "greet", "bob"));
        assertEquals(null, call(target, "touch", "x"));
        assertEquals(49, call(target, "square", 7));
        assertEquals(-1, call(target, "parse", "x"));
        // Each before comes directly ahead of its after. parse's caught exception never reaches
        // the advice, and the static square shows Recorder but no ThisAdvice entries.
        assertEquals(Arrays.asList(
                "before sum[2, 3] arg0=2", "after sum return=5 exception=null",
                "before twice[21] arg0=21", "after twice return=42 exception=null",
                "before half[5.0] arg0=5.0", "after half return=2.5 exception=null",
                "before greet[bob] arg0=bob", "after greet return=hi bob exception=null",
                "before touch[x] arg0=x", "after touch return=null exception=null",
                "before square[7] arg0=7", "after square return=49 exception=null",
                "before parse[x] arg0=x", "after parse return=-1 exception=null"), EVENTS);
    }

    @Test
    public void throwingMethodRethrowsTheSameExceptionAfterAdvice() throws Exception {
        Object target = newTarget();
        try {
            // The advice sees the exception through getException, and the caller receives that
            // same instance, with a null return.
            call(target, "fail", "boom");
            fail();
        } catch (IllegalStateException e) {
            assertSame(e, seen);
        }
        assertEquals(Arrays.asList("before fail[boom] arg0=boom",
                "after fail return=null exception=java.lang.IllegalStateException: boom"), EVENTS);
    }

    @Test
    public void severalAdvicesWrapInListOrder() throws Exception {
        Object target = newTarget();
        assertEquals("xt", call(target, "both", "x"));
        // Entries nest: outer Recorder, inner ThisAdvice, then the inner one exits before the
        // outer.
        assertEquals(Arrays.asList("before both[x] arg0=x", "this-before WeaveTarget", "this-after",
                "after both return=xt exception=null"), EVENTS);
    }

    @Test
    public void noJoinPointSkipsAdviceButRunsBody() throws Exception {
        int flags = MonitorFlags.getFlags();
        // With the log-append bit off while Quiet is woven, the LogType advice gets no join point.
        MonitorFlags.setFlags(flags & ~MonitorFlags.LOGAPPEND_ENABLED);
        try {
            Class<?> quiet = weave(WeaveTarget.Quiet.class);
            call(quiet.newInstance(), "run");
            // Quiet is defined anew in its own loader, so its static counter starts at 0, and 1
            // proves the body ran once.
            assertEquals(1, quiet.getField("calls").get(null));
            assertEquals(new ArrayList<String>(), EVENTS);
        } finally {
            MonitorFlags.setFlags(flags);
        }
    }

    @Test
    public void exceptionPackageRecordsMethodAndLocals() throws Exception {
        int flags = MonitorFlags.getFlags();
        MonitorFlags.setPackagePrefixes(new String[] { "com.example." });
        MonitorFlags.setFlags(flags | MonitorFlags.EXCEPTION_PACKAGE_ENABLED);
        Class<?> woven;
        try {
            woven = weave(WeaveTarget.class);
        } finally {
            MonitorFlags.setPackagePrefixes(null);
            MonitorFlags.setFlags(flags);
        }
        // Clearing before and after keeps stack frames and records from other tests out of the
        // counts.
        MethodExceptionStack.clearStack();
        ExceptionRecordHolder.clearRecords();
        assertEquals(3, call(null, woven, "div", 6, 3));
        // A call that completes normally leaves no records: 9 / 3 = 3 and getRecords is null.
        assertEquals(null, ExceptionRecordHolder.getRecords());
        try {
            // sum = 1 and 1 / 0 throws ArithmeticException, which yields one record.
            call(null, woven, "div", 1, 0);
            fail();
        } catch (ArithmeticException expected) {
        }
        List records = ExceptionRecordHolder.getRecords();
        assertEquals(1, records.size());
        ExceptionRecord record = (ExceptionRecord) records.get(0);
        assertEquals("ArithmeticException", record.getDescription());
        MethodContext context = (MethodContext) record.getMethodContexts().get(0);
        // The identifier joins the class name, the method name and the JVM descriptor (II)I.
        assertEquals("com.example.WeaveTarget.div(II)I", context.getMethodIdentifier());
        LocalVariable sum = (LocalVariable) context.getLocalVars().get(0);
        assertEquals("sum", sum.getName());
        // Only the local sum is listed; the parameters a and b are not.
        assertEquals(1, context.getLocalVars().size());
        MethodExceptionStack.clearStack();
        ExceptionRecordHolder.clearRecords();
    }

    private static Object newTarget() throws Exception {
        return weave(WeaveTarget.class).getConstructor(String.class).newInstance("t");
    }

    /**
     * Reads the class bytes from the classpath and transforms them as a load-time transform, with
     * no class being redefined and no protection domain. A result distinct from the input array
     * counts as woven.
     */
    private static Class<?> weave(Class<?> type) throws Exception {
        String name = type.getName().replace('.', '/');
        byte[] original = StreamUtils.readBytes(type.getResourceAsStream("/" + name + ".class"), true);
        final byte[] woven = new AgentTransformer().transform(type.getClassLoader(), name, null, null, original);
        assertNotNull("transform failed", woven);
        assertTrue("not woven", woven != original);
        final String className = type.getName();
        // The child loader defines the woven bytes itself under the same name, so the copy is
        // separate from the test's own WeaveTarget and is reached only by reflection.
        return new ClassLoader(type.getClassLoader()) {
            Class<?> define() {
                return defineClass(className, woven, 0, woven.length);
            }
        }.define();
    }

    /**
     * Takes the class from the target, so static methods need the overload with an explicit class
     * and a null target.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        return call(target, target.getClass(), name, args);
    }

    private static Object call(Object target, Class<?> type, String name, Object... args) throws Exception {
        // Takes the first public method with that name and does no overload resolution, which
        // works because each method name in WeaveTarget is unique.
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name)) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper, so tests catch the exception the body threw.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
