/*
 * Entry advice that behaves like EntryAdviceImpl but also asks for arguments and return values and
 * stores them as XML. The data goes on the entry message when a finished call ends the trace, and
 * on a nested EndPointMessage before that message is popped.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.hierarchy.Serializer;

public class EntryAdviceImplWithArgs extends AbstractEntrySpanAdvice {

    public EntryAdviceImplWithArgs(){
        super();
        // The superclass field initializer has already run, so config holds the signature flag
        // here, and these flags are added to it.
        config.withArgs()
                .withReturnObject();
    }

    @Override
    public void onException(JoinPoint point) {
        startSpan(point, point.getSignature().getName(), null);
    }

    @Override
    protected Sampler createSampler(Object context) {
        return createSampler((String) null, (String) null);
    }

    @Override
    protected boolean isBusinessSampled() {
        return false;
    }

    @Override
    protected TraceInfo getBusinessContext(Object context) {
        return null;
    }

    @Override
    protected MessageType getSpanType() {
        return MessageType.EndPointMessage;
    }

    @Override
    protected EndPointMessage createSpanMessage(MethodSignature signature, Object context) {
        return new EndPointMessage(signature.getOwner(), signature.getName(), signature.getDescription());
    }

    @Override
    protected TraceMessage createEntryMessage(MethodSignature signature, Object context) {
        return new TraceMessage(signature.getOwner(), signature.getName(), signature.getDescription());
    }

    @Override
    protected void addEntryArgs(JoinPoint point, TraceMessage traceMessage) {
        // Called from the superclass's finished onExit with link.getNext() cast to TraceMessage.
        // Each argument is serialized to XML in order, and a null or empty argument array leaves
        // args unset. A serialization error propagates to onExit, which logs it and still finishes
        // the transaction.
        Object[] args = point.getArgs();
        if (args != null && args.length > 0) {
            String args_xml[] = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                args_xml[i] = Serializer.toXml(args[i]);
            }
            traceMessage.setArgs(args_xml);
        }

        // Only a non-null return value is stored.
        if (point.getReturnObject() != null) {
            traceMessage.setReturnObject(Serializer.toXml(point.getReturnObject()));
        }
    }

    @Override
    protected void addSpanArgs(JoinPoint point, EndPointMessage endPointMessage) {
        // Same capture for nested calls, given link.getNext() cast to EndPointMessage; an
        // exception here is logged by onExit, which still pops the message.
        Object[] args = point.getArgs();
        if (args != null && args.length > 0) {
            String args_xml[] = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                args_xml[i] = Serializer.toXml(args[i]);
            }
            endPointMessage.setArgs(args_xml);
        }

        // The return value is handled apart from the arguments, so a call with no arguments can
        // still record one.
        if (point.getReturnObject() != null) {
            endPointMessage.setReturnObject(Serializer.toXml(point.getReturnObject()));
        }
    }
}
