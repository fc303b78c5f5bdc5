package org.pelnolor.apm.extension.plugins.http.httpclient.v4;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.BaseMessage;
import org.pelnolor.apm.agent.common.context.message.StatusCodeMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

/**
 * {@link HttpClientExecuteAdvice} records the status code and URL of an HttpClient 4 execute call
 */
@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC, matchReturnTypes = {"org.apache.http.HttpResponse", "org.apache.http.client.methods.CloseableHttpResponse"},
        matchClasses = { "org.apache.http.impl.client.AbstractHttpClient", "org.apache.http.impl.client.CloseableHttpClient" },
        matchMethods = "execute", matchParams = "(..)", nest = true, type = ApplicationType.APM)
public class HttpClientExecuteAdvice extends AbstractCustomSpanAdvice implements TraceType {

	// The argument array matches the request advices. The return value is added only here.
	public HttpClientExecuteAdvice() {
		super();
		getFlags().withArgs().withReturnObject();
	}

	@Override
	public Link createMessage(MethodSignature sig) {
		// addArgs casts the link to StatusCodeMessage, so this type must not change alone.
		return new StatusCodeMessage(MessageType.HttpClientMessage,sig.getOwner(),sig.getName(),sig.getDescription());
	}

	@Override
	public void addArgs(JoinPoint point, Link link) {
		// A null return records 888, the same marker HttpClient3Plugin uses. Any other
		// non-HttpResponse value leaves the status unset.
		Object returnObj = point.getReturnObject();
		if(returnObj == null) {
			((StatusCodeMessage)link).setStatusCode(888);
		} else if(returnObj instanceof HttpResponse) {
			((StatusCodeMessage)link).setStatusCode(((HttpResponse)returnObj).getStatusLine().getStatusCode());
		}
		((StatusCodeMessage)link).setUrl(getRequestUri(point));
	}
	
	// Builds the same message type as createMessage.
	public BaseMessage createSpan(MethodSignature sig) {
		return new StatusCodeMessage(MessageType.HttpClientMessage,sig.getOwner(),sig.getName(),sig.getDescription());
	}
	
	/** get request uri from the intercepted call's arguments.
	 *
	 * @param point
	 * @return null if not found.
	 */
	private String getRequestUri(JoinPoint point){
		// (HttpUriRequest, ...) overloads carry the request at index 0, and (HttpHost,
		// HttpRequest, ...) overloads carry it at index 1. Index 1 is read only when index 0 is
		// not an HttpUriRequest.
		Object[] args = point.getArgs();
		if (args[0] instanceof HttpUriRequest) {
			return ((HttpUriRequest) args[0]).getURI().toString();
		}
		if (args[1] instanceof HttpRequest) {
			// This can be only a path such as "/a?b", because the host travels in the HttpHost
			// argument.
			return ((HttpRequest) args[1]).getRequestLine().getUri();
		}
		//not found
		return null;
	}
}
