/*
 * Records an instrumented method's String return value as a shared attribute of the current
 * transaction, keyed by the transaction's name, when the method exits.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.BusinessType;
import org.pelnolor.apm.agent.api.ExitAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class BusinessReturnAdvice implements ExitAdvice, BusinessType {

    private static final AgentLogger logger = LoggerFactory.getLogger(BusinessReturnAdvice.class);

    /**
     * Asks only for the return object, the one value onExit reads; getFlags returns this same
     * instance on every call.
     */
    private final SpanFlags config = new SpanFlags().withReturnObject();

    @Override
    public void onExit(JoinPoint point) {

        // Exits outside any transaction are ignored, so no shared attribute is written for them.
        Transaction transaction = Transaction.getCurrent();
        if (transaction == null) {
            return;
        }

        // A non-String return value throws ClassCastException; a null return is only logged.
        String returnValue = (String) point.getReturnObject();

        if (returnValue == null) {
            logger.warn("businessId is null");
            return;
        }
        // Keyed by transaction name, the same key BusinessArgAdvice uses.
        Transaction.putSharedAttribute(transaction.getTransactionName(), returnValue);
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
