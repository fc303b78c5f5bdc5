/*
 * Runs several advices around one method. The constructor filters the advice list against the
 * method and merges the flags of the remaining advices, so the has* queries report what the
 * instrumented code must capture. On each call, getJoinPoint decides which advices are active and
 * records them as bits of a mask on the join point. before runs the active advices in list order,
 * while after and afterThrowing run them in reverse order. Each advice call is wrapped, so one
 * failing advice is logged and the others still run.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import java.util.Iterator;
import java.util.List;

import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.Interceptor;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.exception.AgentException;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class MultiAdvicesInterceptor implements Interceptor {

    private static final AgentLogger LOG = LoggerFactory.getLogger(MultiAdvicesInterceptor.class);
    /**
     * Integer.SIZE is 32, so the limit is 31; getJoinPoint refuses lists of that size or larger,
     * so every mask bit stays below the sign bit.
     */
    private static final int MAX_ADVICES = Integer.SIZE - 1;
    private MethodSignature methodInfo;
    /**
     * Raw list of AspectEntry objects; the constructor removes entries from this same list object
     * that was passed in.
     */
    private List advices;
    /**
     * Fixed after filtering, and the loops use it rather than the current list size.
     */
    private int advicesCount;
    private SpanFlags mergedFlags;
    private boolean needsSignature;

    public MultiAdvicesInterceptor(MethodSignature methodInfo, List advices) throws AgentException {
        this.methodInfo = methodInfo;
        this.advices = advices;
        this.mergedFlags = new SpanFlags();
        // The iterator's remove lets entries be dropped while the same list is being walked.
        Iterator itr = advices.iterator();
        while (itr.hasNext()) {
            AspectEntry advice = (AspectEntry) itr.next();
            SpanFlags flags = advice.getAdvisor().getFlags();
            // An advice that needs the receiver cannot apply to a static method. It is removed
            // from the list, and its flags are left out of the merged set.
            if (flags.hasThat() && methodInfo.isStatic()) {
                LOG.warn("Ignore to add advice {} for method {}. Reason: Can't get this variable in static method.",
                        advice.getName(), methodInfo.getDescription());
                itr.remove();
                continue;
            }

            // The highest argument index must be below the parameter count. For example, with 2 parameters,
            // level 1 is merged and level 2 is not.
            if (methodInfo.getParamCount() > flags.getMaxArgIndex()) {
                mergedFlags.merge(flags);
            } else {
                LOG.warn("Ignore to add advice {} for method {}. Reason: Advice argument index {} is larger than method argument size.",
                        advice.getName(), methodInfo.getDescription(), flags.getMaxArgIndex());
                itr.remove();
            }
        }
        // Counted after filtering, so indices 0 to advicesCount - 1 match the surviving entries.
        this.advicesCount = advices.size();

        // No interceptor is built when every advice was filtered out.
        if (advices.isEmpty()) {
            throw new AgentException("No valid advice is matched for method " + methodInfo.getDescription());
        }

        // This only logs a warning, and both flags stay set in the merged flags.
        if (mergedFlags.hasArgs() && mergedFlags.hasArg()) {
            LOG.warn("Bad Advice Config for both set arg and args for method {}", methodInfo.getDescription());
        }

        // If any merged advice needs the signature, every join point for this method carries the
        // method info.
        needsSignature = mergedFlags.hasSignature();
    }

    @Override
    public JoinPoint getJoinPoint() {
        // Returning null means no join point, and so no advice, applies to this call.
        if (advices.size() >= MAX_ADVICES) {
            LOG.warn("Too much advices around method " + methodInfo.getDescription());
            return null;
        }

        int adviceMask = 0;
        for (int i = 0; i < advicesCount; i++) {
            if (shouldIgnore((AspectEntry) advices.get(i))) {
                continue;
            }

            // Bit i marks advice i; for example, if advices 0 and 2 pass and advice 1 is ignored,
            // the mask is binary 101, which is 5.
            adviceMask |= 1 << i;
        }

        // When every advice is ignored, no join point is created.
        if (adviceMask == 0) {
            return null;
        }

        if (needsSignature) {
            // Without the merged signature flag, the join point is built without method info.
            return new JoinPointImpl(methodInfo, adviceMask);
        }
        return new JoinPointImpl(adviceMask);
    }

    /**
     * Checks run in order: type disabled, then scope claim, then reentrancy guard. The claim is
     * read only after the type check passes, and the guard only if the scope did not already
     * exclude the advice. SingleInterceptor makes the same checks.
     */
    static boolean shouldIgnore(AspectEntry advice) {
        if (!advice.getSpanType().isEnabled()) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("Ignore {} with type: {}", advice.getName(), advice.getSpanType().name());
            }
            return true;
        }

        if (advice.getScope() != null && advice.getScopeClaim().currentClaim().isClaimed()) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("Ignore {} by locked with scope: {}", advice.getName(), advice.getScope());
            }
            return true;
        }

        if (advice.isNested() && advice.getNestedLock().currentGuard().isEntered()) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("Ignore {} by locked with nested.", advice.getName());
            }
            return true;
        }
        return false;
    }

    @Override
    public void before(JoinPoint jp) {
        try {
            // Bit i of the advice mask is set when advice i is active.
            int adviceMask = jp.getAdviceMask();
            for (int i = 0; i < advicesCount; i++) {
                if ((adviceMask & (1 << i)) == 0) {
                    continue;
                }
                AspectEntry advice = (AspectEntry) advices.get(i);
                ExceptionAdvice beforeAdvice = advice.getBeforeAdvice();
                if (beforeAdvice != null) {
                    try {
                        // The join point receives the advice's list index before each call.
                        jp.setIndex(i);
                        if (AgentConfig.isDebugLogEnabled()) {
                            LOG.logBeforeAdvice(advice.getName(), jp, methodInfo.getDescription());
                        }
                        beforeAdvice.onException(jp);
                    } catch (Exception e) {
                        LOG.error("Advice [" + advice.getName() + "] call before() failed.", e);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("MultiAdvicesInterceptor [" + methodInfo.getDescription() + "] call before() failed.", e);
        }
    }

    @Override
    public void after(JoinPoint jp) {
        try {
            int adviceMask = jp.getAdviceMask();
            // Walking downward runs the exit advices in the reverse of the order used by before.
            for (int i = advicesCount - 1; i >= 0; i--) {
                if ((adviceMask & (1 << i)) == 0) {
                    continue;
                }
                AspectEntry advice = (AspectEntry) advices.get(i);
                ExitAdvice afterAdvice = advice.getAfterAdvice();
                if (afterAdvice != null) {
                    try {
                        jp.setIndex(i);
                        if (AgentConfig.isDebugLogEnabled()) {
                            LOG.logAfterAdvice(advice.getName(), jp, methodInfo.getDescription());
                        }
                        afterAdvice.onExit(jp);
                    } catch (Exception e) {
                        LOG.error("Advice [" + advice.getName() + "] call after() failed.", e);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("MultiAdvicesInterceptor [" + methodInfo.getDescription() + "] call after() failed.", e);
        }
    }

    @Override
    public void afterThrowing(JoinPoint jp) {
        try {
            int adviceMask = jp.getAdviceMask();
            // Uses the same reverse order as after.
            for (int i = advicesCount - 1; i >= 0; i--) {
                if ((adviceMask & (1 << i)) == 0) {
                    continue;
                }
                AspectEntry advice = (AspectEntry) advices.get(i);
                if (advice.isAround()) {
                    try {
                        if (AgentConfig.isDebugLogEnabled()) {
                            LOG.logAfterThrowing(advice.getName(), jp, methodInfo.getDescription());
                        }
                        advice.getAfterAdvice().onExit(jp);
                    } catch (Exception e) {
                        LOG.error("Advice [" + advice.getName() + "] call afterThrowing() failed.", e);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("MultiAdvicesInterceptor [" + methodInfo.getDescription() + "] call afterThrowing() failed.", e);
        }
    }


    @Override
    public boolean hasAdvices() {
        return this.advices.size() > 0;
    }

    @Override
    public boolean hasBeforeAdvice() {
        // Reads the current list, which after construction holds only the surviving entries.
        for (AspectEntry interceptor : (List<AspectEntry>) this.advices) {
            if (interceptor.getBeforeAdvice() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAfterAdvice() {
        for (AspectEntry interceptor : (List<AspectEntry>) this.advices) {
            if (interceptor.getAfterAdvice() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasAfterThrowingAdvice() {
        for (AspectEntry interceptor : (List<AspectEntry>) this.advices) {
            if (interceptor.isAround()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasThat() {
        // The capture queries reflect only the advices that survived filtering in the constructor.
        return mergedFlags.hasThat();
    }

    @Override
    public boolean hasArgs() {
        return mergedFlags.hasArgs();
    }

    @Override
    public boolean hasArg() {
        return mergedFlags.hasArg();
    }

    @Override
    public boolean hasArg0() {
        return mergedFlags.hasArg0();
    }

    @Override
    public boolean hasArg1() {
        return mergedFlags.hasArg1();
    }

    @Override
    public boolean hasArg2() {
        return mergedFlags.hasArg2();
    }

    @Override
    public boolean hasException() {
        return mergedFlags.hasException();
    }

    @Override
    public boolean hasReturnObject() {
        return mergedFlags.hasReturnObject();
    }

}
