/*
 * Covers three rules of the HTTP entry advice. The first is the static resource check, called by
 * reflection on ServletInterceptor and ResteasyNettyInterceptor. The second is a header round
 * trip: HttpUrlConnectionInterceptor writes trace ids onto an unopened HttpURLConnection, and a
 * proxy HttpServletRequest serves those request properties back to ServletInterceptor as headers.
 * The third is status reporting, where SendErrorStatusAdvice records a sent 404 and an exception
 * on the join point turns the reported code into 500.
 */
package org.pelnolor.apm.extension.plugin.advice.http;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.pelnolor.apm.agent.common.context.message.StatusCodeMessage;
import org.pelnolor.apm.agent.common.context.message.MessageType;
import org.pelnolor.apm.agent.common.sampling.impl.Samplers;
import org.pelnolor.apm.agent.common.trace.Trace;
import org.pelnolor.apm.agent.common.trace.TraceInfo;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.common.trace.httpclient.HttpUrlConnectionInterceptor;
import org.pelnolor.apm.agent.common.tracing.Transaction;
import org.pelnolor.apm.agent.instrument.aspect.advice.MethodJoinPoint;
import org.pelnolor.apm.extension.servlet.status.SendErrorStatusAdvice;

/**
 * The rules the HTTP entries rest on: static resources start no trace, the ids a client writes into the request
 * headers are the ones the called servlet reads back, and a throw reports 500 over a sent error code.
 */
public class ServletInterceptorTest {

    @Test
    public void staticExtensionsAreSkippedInAnyCase() throws Exception {
        // Both classes declare a non-public isStaticResource(String), so it is opened and invoked
        // on a fresh instance.
        for (Class type : new Class[] {ServletInterceptor.class, ResteasyNettyInterceptor.class}) {
            Method skipped = type.getDeclaredMethod("isStaticResource", String.class);
            skipped.setAccessible(true);
            Object advice = type.newInstance();
            // The extension check ignores case, so ".PNG" counts as static.
            assertEquals(true, skipped.invoke(advice, "/img/Logo.PNG"));
            assertEquals(true, skipped.invoke(advice, "/favicon.ico"));
            // A dot inside a path segment is not enough: "/api/v1.2/users" is not static.
            assertEquals(false, skipped.invoke(advice, "/api/v1.2/users"));
            assertEquals(false, skipped.invoke(advice, "/hello"));
        }
    }

    @Test
    public void headersWrittenByTheClientAreReadBackByTheServlet() throws Exception {
        // An unsampled decision with rate "0.5", which must reach the servlet side through the
        // headers.
        Trace trace = TracerFactory.getTracer().startTrace("svc@host:80", Samplers.createFalseSampler("0.5"));
        // openConnection does not connect; only request properties are set on the object, so the
        // unreachable port is never contacted.
        final HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1/").openConnection();
        MethodJoinPoint point = new MethodJoinPoint();
        point.setThat(http);
        try {
            // The interceptor reads the current trace and writes its ids as request properties.
            // Clearing in finally leaves the servlet side with nothing on the thread.
            new HttpUrlConnectionInterceptor().onException(point);
        } finally {
            TracerFactory.getTracer().clear();
        }
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only getHeader is answered, from the connection's request properties;
                        // every other request method returns null.
                        return "getHeader".equals(method.getName()) ? http.getRequestProperty((String) args[0]) : null;
                    }
                });
        ServletInterceptor servlet = new ServletInterceptor();
        // The extracted info maps the agent id to the name, the client trace id to the sequence
        // and the APM-SpanID header to the id.
        TraceInfo info = servlet.extractTransaction(request);
        assertEquals("svc@host:80", info.getName());
        assertEquals(trace.getTraceInfo().getId(), info.getSequence());
        assertEquals(http.getRequestProperty("APM-SpanID"), String.valueOf(info.getId()));
        assertEquals("svc@host:80", http.getRequestProperty("APM-AgentID"));
        // createContext must read back the unsampled decision and its header value "0.5".
        assertEquals(false, servlet.createContext(request).isSampled());
        assertEquals("0.5", servlet.createContext(request).getHeaderValue());
    }

    @Test
    public void aThrowReports500OverTheSentError() {
        // Starts a transaction on this thread for the status advice and the servlet interceptor to
        // work in.
        Transaction.start(1L, 0L, "svc@host:80", "f", "f", "/boom");
        MethodJoinPoint point = new MethodJoinPoint();
        point.setArg0(404);
        // The 404 passed as arg0 to sendError is recorded by the advice.
        new SendErrorStatusAdvice().onException(point);
        StatusCodeMessage message = new StatusCodeMessage(MessageType.SeverletMessage, "C", "service", "()V");
        ServletInterceptor servlet = new ServletInterceptor();
        servlet.addEntryArgs(point, message);
        // With no exception on the join point, the sent 404 is what gets reported.
        assertEquals(404, message.getStatusCode());
        point.setException(new IllegalStateException());
        // Once the join point carries an exception, the same message is given 500 in place of the
        // sent code.
        servlet.addEntryArgs(point, message);
        assertEquals(500, message.getStatusCode());
    }
}
