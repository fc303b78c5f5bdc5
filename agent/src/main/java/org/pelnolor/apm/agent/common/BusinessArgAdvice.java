/*
 * Links a business id taken from a call's arguments to the current transaction. onException reads
 * one argument and stores it as a shared attribute keyed by the transaction name, doing nothing
 * when there is no transaction or the argument is null.
 */
package org.pelnolor.apm.agent.common;

import org.pelnolor.apm.agent.api.BusinessType;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class BusinessArgAdvice implements ExceptionAdvice, BusinessType {

    private static final AgentLogger logger = LoggerFactory.getLogger(BusinessArgAdvice.class);

    private final SpanFlags config = new SpanFlags().withArgs();


    @Override
    public void onException(JoinPoint point) {
        Transaction transaction = Transaction.getCurrent();
        if (transaction == null) {
            return;
        }

        // The configured index is 1-based: an id index of 2 reads args[1]. The argument must be a
        // String or the cast throws.
        String businessId = (String) point.getArgs()[AgentConfig.getIdIndex() - 1];

        if (businessId == null) {
            logger.warn("businessId is null");
            return;
        }
        Transaction.putSharedAttribute(transaction.getTransactionName(), businessId);
    }

    @Override
    public SpanFlags getFlags() {
        return config;
    }
}
