/*
 * Base for advice that records a nested call as a custom span. onException builds a Link from the
 * method signature through the subclass's createMessage, stores it on the join point and pushes it
 * onto the current transaction. onExit lets the subclass add arguments to link.getNext() and then
 * pops the transaction. A call made with no current transaction gets no link, so onExit leaves it
 * alone.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.EndpointType;
import org.pelnolor.apm.agent.api.FullAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * 点点子节点通用Advice
 */
public abstract class AbstractCustomSpanAdvice implements FullAdvice, EndpointType {

    private static final AgentLogger logger = LoggerFactory.getLogger(AbstractCustomSpanAdvice.class);

    private final SpanFlags config = new SpanFlags()
            .withSignature();

    @Override
    public void onException(JoinPoint point) {
        Transaction transaction = Transaction.getCurrent();
        if (transaction == null) {
            return;
        }
        Link link = createMessage(point.getSignature());
        point.setLink(link);
        transaction.pushMessage(link);
    }

    @Override
    public void onExit(JoinPoint point) {
        Link link = point.getLink();
        if (link == null) {
            return;
        }
        // A failure while adding arguments is only logged, so the pop below still runs and each
        // push from onException is matched by a pop.
        try {
            addArgs(point, link.getNext());
        }catch (Exception e) {
            logger.error("addArguments Error:", e);
        }

        Transaction.getCurrent().popMessage();
    }

    protected abstract Link createMessage(MethodSignature signature);

    protected abstract void addArgs(JoinPoint point, Link next);

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
