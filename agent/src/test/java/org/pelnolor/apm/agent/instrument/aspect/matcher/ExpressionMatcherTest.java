/*
 * Builds ExpressionMatcher instances from pointcut strings and checks them against MethodSignature
 * values for doWork on com/example/Worker, which differ only in access flags and descriptor. The
 * tests fix how a term compares its access modifier, owner pattern, method name and parameter
 * list. They also cover how matchesName compares a dotted class name and how && and || combine
 * terms that each carry their own '!'. A term without a parenthesised parameter list is a syntax
 * error.
 */
package org.pelnolor.apm.agent.instrument.aspect.matcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.exception.PointcutSyntaxException;

/**
 * Customer pointcuts are parsed by MethodSignature.parse and matched against the signatures the
 * weaver builds.
 */
public class ExpressionMatcherTest {

    /**
     * The owner is in internal slash form while expressions use dotted names, so matching has to
     * bridge the two spellings.
     */
    private static MethodSignature method(int access, String desc) {
        return new MethodSignature(access, "com/example/Worker", "doWork", desc, null);
    }

    @Test
    public void termMatchesAccessOwnerNameAndParameters() throws PointcutSyntaxException {
        // Surrounding spaces are tolerated, and source-form types java.lang.String and int[] must
        // line up with the descriptor entries Ljava/lang/String; and [I.
        ExpressionMatcher m = ExpressionMatcher.create(" public * com.example.Worker.doWork(java.lang.String, int[]) ");
        assertTrue(m.matchesSignature(method(Opcodes.ACC_PUBLIC, "(Ljava/lang/String;[I)V")));
        // Protected access fails the public modifier even with identical parameters.
        assertFalse(m.matchesSignature(method(Opcodes.ACC_PROTECTED, "(Ljava/lang/String;[I)V")));
        // Dropping the int[] parameter fails, so the parameter count must agree exactly.
        assertFalse(m.matchesSignature(method(Opcodes.ACC_PUBLIC, "(Ljava/lang/String;)V")));
        assertTrue(m.matchesName("com.example.Worker"));
        assertFalse(m.matchesName("com.example.Other"));
    }

    @Test
    public void emptyParameterListMatchesOnlyMethodsWithoutParameters() throws PointcutSyntaxException {
        // The owner wildcard com.example.* accepts Worker, and "()" accepts only the descriptor
        // "()V".
        ExpressionMatcher m = ExpressionMatcher.create("* com.example.*.doWork()");
        assertTrue(m.matchesSignature(method(0, "()V")));
        assertFalse(m.matchesSignature(method(0, "(I)V")));
        // With no access or return type written, "(..)" accepts any parameter list, here a single
        // int.
        assertTrue(ExpressionMatcher.create("com.example.Worker.doWork(..)").matchesSignature(method(0, "(I)V")));
    }

    @Test
    public void leadingAnyParametersStillNeedTheTrailingType() throws PointcutSyntaxException {
        // "(..,int)" lets any parameters come first but requires the last to be int, so (String)
        // alone fails.
        ExpressionMatcher m = ExpressionMatcher.create("com.example.Worker.doWork(..,int)");
        assertTrue(m.matchesSignature(method(0, "(Ljava/lang/String;I)V")));
        assertFalse(m.matchesSignature(method(0, "(Ljava/lang/String;)V")));
    }

    @Test
    public void chainJoinsTermsEachWithItsOwnNegation() throws PointcutSyntaxException {
        String other = "* com.example.Other.doWork(..)";
        String worker = "* com.example.Worker.doWork(..)";
        MethodSignature work = method(Opcodes.ACC_PUBLIC, "(I)V");
        // && needs both terms, and the Other term fails on the owner, so the whole expression
        // fails here and for matchesName below.
        assertFalse(ExpressionMatcher.create(other + " && " + worker).matchesSignature(work));
        assertFalse(ExpressionMatcher.create(other + " && " + worker).matchesName("com.example.Worker"));
        // The '!' binds to one term only: !Other is true for Worker, so the && holds whichever
        // side carries the negation.
        assertTrue(ExpressionMatcher.create("!" + other + " && " + worker).matchesSignature(work));
        assertTrue(ExpressionMatcher.create(worker + " && !" + other).matchesSignature(work));
        // || holds when either term matches, here the Worker term.
        assertTrue(ExpressionMatcher.create(other + " || " + worker).matchesSignature(work));
    }

    @Test(expected = PointcutSyntaxException.class)
    public void termWithoutParameterListIsRejected() throws PointcutSyntaxException {
        // With no parameter list, create throws instead of returning a matcher.
        ExpressionMatcher.create("public * com.example.Worker.doWork");
    }
}
