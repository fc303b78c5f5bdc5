/*
 * Adapts one AspectEntry to the Interceptor calls that AspectClassVisitor weaves into one method.
 * The constructor reads the advice's span flags once and rejects combinations the method cannot
 * satisfy. The has* methods then report those flags and the entry's advices to the weaver at weave
 * time. At run time, getJoinPoint gives either a fresh join point per call or null. before, after
 * and afterThrowing forward to the entry's advices, logging any Exception and not rethrowing it,
 * so the woven method carries on.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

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

/**
 * Runs one advice around one method, with a MethodJoinPoint per call. Unlike
 * MultiAdvicesInterceptor, flags that cannot apply to the method reject the interceptor.
 */
public class SingleInterceptor implements Interceptor {

    private static final AgentLogger LOG = LoggerFactory.getLogger(SingleInterceptor.class);
    private MethodSignature method;
    private AspectEntry entry;
    private SpanFlags flags;

    public SingleInterceptor(MethodSignature method, AspectEntry entry) throws AgentException {
        this.method = method;
        this.entry = entry;
        this.flags = entry.getAdvisor().getFlags();
        // A static method has no this to hand over, so an advice that asks for it cannot be bound
        // here.
        if (flags.hasThat() && method.isStatic()) {
            throw new AgentException("Can't get this variable in static method " + method.getDescription()
                    + " for advice " + entry.getName());
        }
        // Example: a two-parameter method has indexes 0 and 1, so a highest requested index of 2
        // gives 2 >= 2 and is rejected, while 1 passes.
        if (flags.getMaxArgIndex() >= method.getParamCount()) {
            throw new AgentException("Advice argument index " + flags.getMaxArgIndex()
                    + " is larger than method argument size of " + method.getDescription());
        }
    }

    /**
     * Returns null when the advice is disabled, its scope is claimed or its nest guard is
     * entered.
     */
    @Override
    public JoinPoint getJoinPoint() {
        // When this returns null, the woven code skips every later call for this invocation.
        if (MultiAdvicesInterceptor.shouldIgnore(entry)) {
            return null;
        }
        // The join point carries the method signature only when the advice's flags ask for it.
        return flags.hasSignature() ? new MethodJoinPoint(method) : new MethodJoinPoint();
    }

    @Override
    public void before(JoinPoint jp) {
        ExceptionAdvice beforeAdvice = entry.getBeforeAdvice();
        if (beforeAdvice != null) {
            try {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOG.logBeforeAdvice(entry.getName(), jp, method.getDescription());
                }
                // An Exception from the advice is logged and dropped, while an Error is not caught
                // and leaves this call.
                beforeAdvice.onException(jp);
            } catch (Exception e) {
                LOG.error("Advice [" + entry.getName() + "] call before() failed.", e);
            }
        }
    }

    @Override
    public void after(JoinPoint jp) {
        ExitAdvice afterAdvice = entry.getAfterAdvice();
        if (afterAdvice != null) {
            try {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOG.logAfterAdvice(entry.getName(), jp, method.getDescription());
                }
                afterAdvice.onExit(jp);
            } catch (Exception e) {
                LOG.error("Advice [" + entry.getName() + "] call after() failed.", e);
            }
        }
    }

    /**
     * Only an around entry is notified on a throw, through its exit advice.
     */
    @Override
    public void afterThrowing(JoinPoint jp) {
        if (entry.isAround()) {
            try {
                if (AgentConfig.isDebugLogEnabled()) {
                    LOG.logAfterThrowing(entry.getName(), jp, method.getDescription());
                }
                // The exit advice serves both normal and thrown exits of an around entry. On a
                // throw, the woven handler has already stored the exception in the join point.
                entry.getAfterAdvice().onExit(jp);
            } catch (Exception e) {
                LOG.error("Advice [" + entry.getName() + "] call afterThrowing() failed.", e);
            }
        }
    }

    @Override
    public boolean hasAdvices() {
        // Constant, whatever advices the entry holds.
        return true;
    }

    @Override
    public boolean hasBeforeAdvice() {
        return entry.getBeforeAdvice() != null;
    }

    @Override
    public boolean hasAfterAdvice() {
        return entry.getAfterAdvice() != null;
    }

    @Override
    public boolean hasAfterThrowingAdvice() {
        // Tied to isAround, so the weaver emits the afterThrowing call exactly when afterThrowing
        // would act.
        return entry.isAround();
    }

    @Override
    public boolean hasThat() {
        return flags.hasThat();
    }

    @Override
    public boolean hasArgs() {
        return flags.hasArgs();
    }

    @Override
    public boolean hasArg() {
        return flags.hasArg();
    }

    @Override
    public boolean hasArg0() {
        return flags.hasArg0();
    }

    @Override
    public boolean hasArg1() {
        return flags.hasArg1();
    }

    @Override
    public boolean hasArg2() {
        return flags.hasArg2();
    }

    @Override
    public boolean hasException() {
        return flags.hasException();
    }

    @Override
    public boolean hasReturnObject() {
        return flags.hasReturnObject();
    }
}
