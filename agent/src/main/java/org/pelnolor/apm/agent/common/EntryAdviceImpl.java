/*
 * Entry advice without argument capture. It starts or nests a span named after the called method
 * and never uses business context. It builds plain TraceMessage and EndPointMessage objects from
 * the signature, so the recorded messages carry only owner, name and description.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.context.message.TraceMessage;
import org.pelnolor.apm.agent.common.sampling.Sampler;
import org.pelnolor.apm.agent.common.trace.TraceInfo;

public class EntryAdviceImpl extends AbstractEntrySpanAdvice {

    @Override
    public void onException(JoinPoint point) {
        // The method name is the operation name, which becomes the URL on a sampled entry message
        // and goes into the AsyncMessage otherwise.
        startSpan(point, point.getSignature().getName(), null);
    }

    @Override
    protected Sampler createSampler(Object context) {
        // No header is passed, so sampling follows the switch: a random draw when it is on, and
        // every trace sampled when it is off.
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
        // empty implementation
    }

    @Override
    protected void addSpanArgs(JoinPoint point, EndPointMessage endPointMessage) {
        // empty implementation
    }

}
