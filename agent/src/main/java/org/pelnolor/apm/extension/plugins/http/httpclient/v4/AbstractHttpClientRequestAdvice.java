package org.pelnolor.apm.extension.plugins.http.httpclient.v4;

import org.apache.http.HttpRequest;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

/**
 * {@link AbstractHttpClientRequestAdvice} takes the request from a (HttpHost, HttpRequest, ...) execute call
 */
@AdvicePointCut(matchClasses = { "org.apache.http.impl.client.AbstractHttpClient+", "org.apache.http.impl.client.CloseableHttpClient+" },
        matchMethods = "execute", matchParams = "(org.apache.http.HttpHost,org.apache.http.HttpRequest,..)")
public class AbstractHttpClientRequestAdvice extends HttpRequestAdvice {

	// The argument array is the same flag used by the other HttpClient 4 request advices.
	private final SpanFlags pluginConfig = new SpanFlags().withArgs();

	@Override
	protected HttpRequest getRequest(JoinPoint point) {
		// Index 1 is the HttpRequest in the matched (HttpHost, HttpRequest, ..) signature.
		return (HttpRequest) point.getArgs()[1];
	}

	@Override
	public SpanFlags getFlags() {
		return pluginConfig;
	}
}
