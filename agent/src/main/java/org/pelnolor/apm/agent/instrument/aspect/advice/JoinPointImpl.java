/*
 * Holds the state of one intercepted call for advice to read and write: the target, the arguments
 * (as an array and as three single slots), the return value or exception, the signature and a
 * call-site link. Callers fill it in through the setters. A stage set by setIndex and an entry
 * stage recorded by proceed together decide isFinished, and resolve renders the held values as a
 * debug string.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.hierarchy.Stringifier;

public class JoinPointImpl implements JoinPoint {

    /**
     * Target of the intercepted call; resolve prints only its class name.
     */
    private Object that;
    private Object[] args;
    /**
     * Set apart from args, and nothing here keeps these slots in step with the array.
     */
    private Object arg0;
    private Object arg1;
    private Object arg2;
    private Throwable throwable;
    private Object returnObject;
    private MethodSignature context;
    private int adviceMask;
    private int stage;
    /**
     * Starts at -1 so that, while stage keeps its default of 0, isFinished is false until proceed
     * or setIndex makes the two equal.
     */
    private int entryStage = -1;
    private Link callSite;

    /**
     * This constructor leaves the signature null, and no setter changes it later.
     */
    public JoinPointImpl(int adviceMask) {
        this.adviceMask = adviceMask;
    }

    public JoinPointImpl(MethodSignature methodSignature, int adviceMask) {
        this.context = methodSignature;
        this.adviceMask = adviceMask;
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
        return this.context;
    }

    @Override
    public Object getReturnObject() {
        return this.returnObject;
    }

    @Override
    public void setThat(Object that) {
        this.that = that;
    }

    @Override
    public void setArgs(Object[] args) {
        this.args = args;
    }

    @Override
    public void setException(Throwable exception) {
        this.throwable = exception;
    }

    @Override
    public void setArg0(Object arg0) {
        this.arg0 = arg0;
    }

    @Override
    public void setArg1(Object arg1) {
        this.arg1 = arg1;
    }

    @Override
    public void setArg2(Object arg2) {
        this.arg2 = arg2;
    }

    @Override
    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    /**
     * Returns the advice mask given to the constructor; no setter changes it.
     */
    @Override
    public int getAdviceMask() {
        return this.adviceMask;
    }

    @Override
    public void setLink(Link link) {
        this.callSite = link;
    }

    @Override
    public Link getLink() {
        return this.callSite;
    }

    /**
     * True only when proceed ran at the current stage: after setIndex(2) and proceed() it is true,
     * and a later setIndex(3) makes it false until proceed runs again.
     */
    @Override
    public boolean isFinished() {
        return this.entryStage == stage;
    }

    @Override
    public void proceed() {
        this.entryStage = this.stage;
    }

    @Override
    public void setIndex(int index) {
        this.stage = index;
    }

    /**
     * Debug method. Describes this join point and the values it holds.
     */
    @Override
    public String resolve(String method) {
        // The method's length is just the initial capacity. A null field is left out, but a
        // throwable whose message is null prints "null".
        StringBuilder builder = new StringBuilder(method.length());
        builder.append("entry: ").append(this.isFinished());
        builder.append(", method: ").append(method);
        if (this.that != null) {
            builder.append(", this:").append(that.getClass().getName());
        }
        if (this.args != null) {
            builder.append(", args:(");
            // Joins the elements with ", " inside parentheses, so an empty array prints "args:()".
            for (int i = 0; i < this.args.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(Stringifier.stringify(this.args[i]));
            }
            builder.append(')');
        }
        if (this.arg0 != null) {
            builder.append(", arg0:").append(Stringifier.stringify(this.arg0));
        }
        if (this.arg1 != null) {
            builder.append(", arg1:").append(Stringifier.stringify(this.arg1));
        }
        if (this.arg2 != null) {
            builder.append(", arg2:").append(Stringifier.stringify(this.arg2));

        }
        if (this.returnObject != null) {
            builder.append(", return:").append(Stringifier.stringify(this.returnObject));
        }
        if (this.throwable != null) {
            builder.append(", throwable:").append(this.throwable.getMessage());
        }

        return builder.toString();
    }
}
