/*
 * Copies the status code passed to HttpServletResponse.sendError(int) or sendError(int, String)
 * onto the current transaction. The status is captured as arg0 and parsed from its text, so
 * sendError(404, "x") records 404. Nothing happens when there is no current transaction.
 */
package org.pelnolor.apm.extension.servlet.status;

import org.pelnolor.apm.agent.api.EntryType;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(
        matchClasses = {"javax.servlet.http.HttpServletResponse+"},
        matchMethods = {"sendError"},
        matchParams = {"(int)", "(int,java.lang.String)"})
public class SendErrorStatusAdvice implements ExceptionAdvice, EntryType {
	
	private final SpanFlags matchConfig = new SpanFlags().withArg0();
	
	@Override
	public void onException(JoinPoint joinPoint) {
	    Transaction transaction = Transaction.getCurrent();
	    if (transaction != null) {
	        transaction.setStatusCode(Integer.parseInt(joinPoint.getArg0().toString()));
	    }
	}

	@Override
	public SpanFlags getFlags() {
		return matchConfig;
	}
}
