/*
 * Copies the status code passed to HttpServletResponse.setStatus(int) or setStatus(int, String)
 * onto the current transaction, when one exists. The pointcut is marked disable = true and the
 * class is deprecated.
 */
package org.pelnolor.apm.extension.servlet.status;

import org.pelnolor.apm.agent.api.EntryType;
import org.pelnolor.apm.agent.api.ExceptionAdvice;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@Deprecated
@AdvicePointCut(
        matchClasses = {"javax.servlet.http.HttpServletResponse+"},
        matchMethods = {"setStatus"},
        matchParams = {"(int)", "(int,java.lang.String)"},
        disable = true)
public class SetStatusAdvice implements ExceptionAdvice, EntryType {
	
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
