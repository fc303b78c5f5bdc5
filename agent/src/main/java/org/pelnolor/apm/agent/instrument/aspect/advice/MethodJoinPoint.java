/*
 * A plain join point that stores whatever its caller sets: the receiver, the argument array, the
 * first three arguments individually, the return value, the exception, the signature and a link.
 * resolve renders these as one descriptive string. proceed only marks the point finished, and the
 * point takes part in no advice selection, since it reports mask 0 and ignores the index.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.hierarchy.Stringifier;

/**
 * Method as join point.
 */
public class MethodJoinPoint implements JoinPoint {

    private Object that;
    private Object[] args;
    private Object arg0;
    private Object arg1;
    private Object arg2;
    private Throwable throwable;
    private Object returnObject;
    private MethodSignature signature;
    private Link link;
    /**
     * Set by proceed and never cleared, so resolve reports true from then on.
     */
    private boolean finished;

    /**
     * Leaves the signature null, so getSignature returns null unless the other constructor is
     * used.
     */
    public MethodJoinPoint() {

    }

    public MethodJoinPoint(MethodSignature method) {
        this.signature = method;
    }

    @Override
    public Object getThat() {
        return that;
    }

    @Override
    public Object[] getArgs() {
        return args;
    }

    @Override
    public Object getArg0() {
        return arg0;
    }

    @Override
    public Object getArg1() {
        return arg1;
    }

    @Override
    public Object getArg2() {
        return arg2;
    }

    @Override
    public Throwable getException() {
        return throwable;
    }

    @Override
    public MethodSignature getSignature() {
        return signature;
    }

    @Override
    public Object getReturnObject() {
        return returnObject;
    }

    @Override
    public void setThat(Object thiz) {
        this.that = thiz;
    }

    @Override
    public void setArgs(Object[] args) {
        this.args = args;
    }

    @Override
    public void setException(Throwable e) {
        this.throwable = e;
    }

    @Override
    public void setArg0(Object o) {
        this.arg0 = o;
    }

    @Override
    public void setArg1(Object o) {
        this.arg1 = o;
    }

    @Override
    public void setArg2(Object arg2) {
        this.arg2 = arg2;
    }

    @Override
    public void setReturnObject(Object o) {
        this.returnObject = o;
    }

    @Override
    public int getAdviceMask() {
        // Always 0, so MultiAdvicesInterceptor.before would skip every advice for this join point.
        return 0;
    }

    @Override
    public void setLink(Link link) {
        this.link = link;
    }

    @Override
    public Link getLink() {
        return this.link;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    /**
     * Nothing is invoked here, and setting the flag is the only effect.
     */
    @Override
    public void proceed() {
        this.finished = true;
    }

    @Override
    public void setIndex(int index) {

    }

    /**
     * Appends only the fields that are non-null. For example, with prefix "m", finished false and
     * one argument, the result starts "entry: false, method: m, args:(" followed by the
     * stringified argument and ")". The prefix must be non-null because its length sets the
     * builder's initial capacity.
     */
    @Override
    public String resolve(String prefix) {
        StringBuilder sb = new StringBuilder(prefix.length());
        sb.append("entry: ").append(isFinished());
        sb.append(", method: ").append(prefix);

        if (that != null) {
            sb.append(", this:").append(that.getClass().getName());
        }

        if (args != null) {
            sb.append(", args:(");
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(Stringifier.stringify(args[i]));
            }
            sb.append(')');
        }

        if (arg0 != null) {
            sb.append(", arg0:").append(Stringifier.stringify(arg0));
        }

        if (arg1 != null) {
            sb.append(", arg1:").append(Stringifier.stringify(arg1));
        }

        if (arg2 != null) {
            sb.append(", arg2:").append(Stringifier.stringify(arg2));
        }

        if (returnObject != null) {
            sb.append(", return:").append(Stringifier.stringify(returnObject));
        }

        if (throwable != null) {
            // Only the message is shown, and the message itself may be null.
            sb.append(", throwable:").append(throwable.getMessage());
        }
        return sb.toString();
    }
}
