package org.pelnolor.apm.extension.plugins.http.httpclient.v3;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.StatusCodeMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

/**
 * Same pointcut as HttpClient3Advice, registered with type APM.
 */
@AdvicePointCut(matchClasses  = "org.apache.commons.httpclient.HttpClient",
                matchMethods  = "executeMethod",
                matchParams   = "(org.apache.commons.httpclient.HostConfiguration,org.apache.commons.httpclient.HttpMethod,org.apache.commons.httpclient.HttpState)", type = ApplicationType.APM)
public class HttpClient3Plugin extends AbstractCustomSpanAdvice implements TraceType {

	
	public HttpClient3Plugin() {
		super();
		// Mutates the flags held by the base class rather than creating new ones.
		getFlags().withArg1();
	}

	@Override
	public Link createMessage(MethodSignature sig) {
		// addArgs casts the link back to StatusCodeMessage, so these two methods must stay in
		// step.
		return new StatusCodeMessage(MessageType.HttpClientMessage,sig.getOwner(),sig.getName(),sig.getDescription());
	}

	@Override
	public void addArgs(JoinPoint point, Link link) {
		// Precondition: the argument is a non-null HttpMethod. Otherwise the cast or getStatusLine
		// throws.
		HttpMethod call = (HttpMethod)point.getArg1();
		// 888 marks a request that received no status line
		int statusCode = call.getStatusLine() != null ? call.getStatusCode() : 888;

		((StatusCodeMessage)link).setStatusCode(statusCode);
		try {
			((StatusCodeMessage)link).setUrl(call.getURI().toString());
		} catch (URIException e) {
			// A bad URI leaves the url unset; the status code above is kept.
		}
	}
	
}
