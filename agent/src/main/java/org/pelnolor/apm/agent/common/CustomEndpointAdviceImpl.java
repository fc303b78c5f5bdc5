/*
 * Records a custom endpoint call as an EndPointMessage built from the method signature.
 * onException pushes it on the current transaction and stores it as the join point's link, and
 * onExit pops it. Calls made with no current transaction get no link, and onExit skips them.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.CustomEndpointType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.context.message.EndPointMessage;
import org.pelnolor.apm.agent.common.tracing.Transaction;

public class CustomEndpointAdviceImpl implements FullAdvice, CustomEndpointType {

    private final SpanFlags config = new SpanFlags()
            .withSignature();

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
        // Pops the message pushed in onException; calls skipped there have no link and return
        // above, so pushes and pops stay paired.
        Transaction.getCurrent().popMessage();
    }


    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
