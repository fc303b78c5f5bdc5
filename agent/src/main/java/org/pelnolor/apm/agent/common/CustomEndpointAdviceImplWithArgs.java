/*
 * Records a custom endpoint call like CustomEndpointAdviceImpl and also stores its arguments and
 * return value as XML. onException pushes an EndPointMessage built from the signature onto the
 * current transaction. onExit serializes the data onto that message before popping it.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.CustomEndpointType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.message.ArgsAndReturnSetter;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.hierarchy.Serializer;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class CustomEndpointAdviceImplWithArgs implements FullAdvice, CustomEndpointType {

    private static final AgentLogger logger = LoggerFactory.getLogger(CustomEndpointAdviceImplWithArgs.class);

    /**
     * Adds the arguments and the return value on top of the signature, which the plain
     * CustomEndpointAdviceImpl asks for alone.
     */
    private final SpanFlags config = new SpanFlags()
            .withSignature()
            .withArgs()
            .withReturnObject();

    @Override
    public void onException(JoinPoint point) {
        Transaction transaction = Transaction.getCurrent();
        if (transaction == null) {
            return;
        }
        MethodSignature signature = point.getSignature();
        EndPointMessage message = new EndPointMessage(signature.getOwner(), signature.getName(), signature.getDescription());
        point.setLink(message);
        transaction.pushMessage(message);
    }

    @Override
    public void onExit(JoinPoint point) {
        Link link = point.getLink();
        if (link == null) {
            return;
        }
        link.getNext();
        try {
            Object[] args = point.getArgs();
            // Each argument is turned into XML in order, so a call with two arguments gives a
            // two-element array. A null or empty argument array leaves the message's args unset.
            if (args != null && args.length > 0) {
                String args_xml[] = new String[args.length];
                for (int i = 0; i < args.length; i++) {
                    args_xml[i] = Serializer.toXml(args[i]);
                }
                ((ArgsAndReturnSetter) link).setArgs(args_xml);
            }

            // Only a non-null return value is stored.
            if (point.getReturnObject() != null) {
                ((ArgsAndReturnSetter) link).setReturnObject(Serializer.toXml(point.getReturnObject()));
            }
        } catch (Exception e) {
            logger.error("addArguments Error:", e);
        }
        // Reached even when serialization throws, since that error is only logged, so the push in
        // onException is matched by this pop even then.
        Transaction.getCurrent().popMessage();
    }


    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
