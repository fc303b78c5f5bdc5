/*
 * Message for an instrumented endpoint call: a CompositeMessage that also carries the string forms
 * of the method's arguments and return value, filled in through the ArgsAndReturnSetter setters.
 * Both fields stay null until their setter is called.
 */
package org.pelnolor.apm.agent.common.context.message;

public class EndPointMessage extends CompositeMessage implements ArgsAndReturnSetter {
    private String[] args;
    private String returnObject;

    /**
     * This constructor tags the message as EndPointMessage; the other lets callers pass their own
     * type.
     */
    public EndPointMessage(String className, String methodName,
                           String methodDescriptor) {
        super(MessageType.EndPointMessage, className, methodName, methodDescriptor);
    }

    public EndPointMessage(MessageType type, String className,
                           String methodName, String methodDescriptor) {
        super(type, className, methodName, methodDescriptor);
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    public void setArgs(final String args[]) {
        // Keeps the caller's array reference rather than a copy, so later changes to that array
        // show through getArgs.
        this.args = args;
    }

    public String getReturnObject() {
        return returnObject;
    }

    @Override
    public void setReturnObject(final String returnObject) {
        this.returnObject = returnObject;
    }
}
