package org.pelnolor.apm.extension.plugins.http.httpclient.v4;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

/**
 * {@link HttpUriRequestAdvice} takes the request from a (HttpUriRequest, ...) execute call
 */
@AdvicePointCut(matchClasses = { "org.apache.http.impl.client.AbstractHttpClient+", "org.apache.http.impl.client.CloseableHttpClient+" },
        matchMethods = "execute", matchParams = "(org.apache.http.client.methods.HttpUriRequest,..)")
public class HttpUriRequestAdvice extends HttpRequestAdvice {

	
	// The argument array is the same flag used by the other HttpClient 4 request advices.
	private final SpanFlags pluginConfig = new SpanFlags().withArgs();

	@Override
	protected HttpRequest getRequest(JoinPoint point) {
		// Index 0 is the HttpUriRequest in the matched signature. It is also an HttpRequest, so it
		// is returned directly.
		return (HttpUriRequest) point.getArgs()[0];
	}

	@Override
	public SpanFlags getFlags() {
		return pluginConfig;
	}
}
