/*
 * Advice around public no-argument connect calls on HttpURLConnection and URLConnection subclasses
 * that records each call as an HTTP client span. The constructor asks for the target object and
 * any thrown exception. createMessage builds the span message from the method signature, and
 * addArgs fills in the outcome and the connection's URL.
 */
package org.pelnolor.apm.agent.common.trace.httpclient;

import java.net.URLConnection;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.api.JoinPoint;
import org.pelnolor.apm.agent.api.Link;
import org.pelnolor.apm.agent.api.MethodSignature;
import org.pelnolor.apm.agent.api.TraceType;
import org.pelnolor.apm.agent.common.AbstractCustomSpanAdvice;
import org.pelnolor.apm.agent.common.context.message.StatusCodeMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

@AdvicePointCut(matchModifiers = AccessLevel.PUBLIC, matchClasses = {"java.net.HttpURLConnection+",
        "sun.net.www.URLConnection+"}, matchMethods = "connect",
        matchParams = "()", nest =true, type = ApplicationType.APM)
public class HttpConnectInterceptor extends AbstractCustomSpanAdvice implements TraceType {

    public HttpConnectInterceptor() {
        getFlags().withThat().withException();
    }
    @Override
    public Link createMessage(MethodSignature signature) {

        return new StatusCodeMessage(MessageType.HttpClientMessage,
                signature.getOwner(), signature.getName(), signature.getDescription());
    }


    @Override
    public void addArgs(JoinPoint point, Link message) {

        StatusCodeMessage httpClientMessage = (StatusCodeMessage) message;
        // Every matched class is a java.net.URLConnection, HTTP or not (e.g. a file connection).
        URLConnection http = (URLConnection) point.getThat();

        // Status is derived only from whether connect threw: 200 when no exception was captured,
        // otherwise 888.
        httpClientMessage.setStatusCode(point.getException() == null? 200: 888);
        httpClientMessage.setUrl(http.getURL().toString());
    }


}
