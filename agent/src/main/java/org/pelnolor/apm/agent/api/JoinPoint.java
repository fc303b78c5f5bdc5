package org.pelnolor.apm.agent.api;

/**
 * Per-call state handed to advices.
 */
public interface JoinPoint {

    Object getThat();

    Object[] getArgs();

    Object getArg0();

    Object getArg1();

    Object getArg2();

    Throwable getException();

    MethodSignature getSignature();

    Object getReturnObject();

    void setThat(Object that);

    void setArgs(Object[] args);

    void setException(Throwable exception);

    void setArg0(Object arg0);

    void setArg1(Object arg1);

    void setArg2(Object arg2);

    void setReturnObject(Object returnObject);

    /**
     * The bit mask of the advices active for this call.
     */
    int getAdviceMask();

    void setLink(Link link);

    Link getLink();

    /**
     * True when the running advice started the root trace.
     */
    boolean isFinished();

    void proceed();

    void setIndex(int index);

    String resolve(String method);
}
