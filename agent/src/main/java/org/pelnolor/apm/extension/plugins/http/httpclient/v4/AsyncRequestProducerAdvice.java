/*
 * Covers the async client's execute(HttpAsyncRequestProducer, HttpAsyncResponseConsumer,
 * FutureCallback) by pulling the request out of the producer, so the inherited onException can add
 * the APM headers to it.
 */
package org.pelnolor.apm.extension.plugins.http.httpclient.v4;

import org.apache.http.HttpRequest;
import org.apache.http.nio.protocol.HttpAsyncRequestProducer;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.SpanFlags;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

/**
 * {@link AsyncRequestProducerAdvice} takes the request from the async client's request producer
 */
@AdvicePointCut(matchClasses = "org.apache.http.impl.nio.client.CloseableHttpAsyncClient", matchMethods = "execute",
        matchParams = "(org.apache.http.nio.protocol.HttpAsyncRequestProducer,org.apache.http.nio.protocol.HttpAsyncResponseConsumer,org.apache.http.concurrent.FutureCallback)")
public class AsyncRequestProducerAdvice extends HttpRequestAdvice {

	private final SpanFlags pluginConfig = new SpanFlags().withArgs();

	@Override
	protected HttpRequest getRequest(JoinPoint point) {
		// The producer is the first argument; the argument array is there because the flags
		// request withArgs.
		HttpAsyncRequestProducer producer = (HttpAsyncRequestProducer) point.getArgs()[0];
		try {
			return producer.generateRequest();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public SpanFlags getFlags() {
		return pluginConfig;
	}
}
