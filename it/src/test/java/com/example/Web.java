/*
 * Starts an embedded Jetty server on a free loopback port with this servlet and a pass-through
 * filter on every path, requests each path given as an argument and prints the status and APM-*
 * response headers. The servlet prints the APM-TransactionID and APM-Sampled headers it gets, then
 * by path sends a 404, throws, or calls back into the same server through HttpURLConnection,
 * HttpClient 4 (sync and async), Commons HttpClient 3 or a Dubbo call, so the outgoing calls
 * happen inside a served request. main and the servlet share the static base URL, which must be
 * set before the first request.
 */
package com.example;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Embedded Jetty 9.4 with a filter and a servlet. Each argument is a path to request; "path@id" sends the
 * APM-* headers of transaction id. Paths: /err sends 404, /boom throws, /url, /hc4, /hc3, /dubbo call /hello
 * (or /err) with a client library from inside the traced request. Prints the APM-* headers each side sees.
 */
public class Web extends HttpServlet {

    /**
     * Set by main once the server has started; the servlet reads it to build its nested request
     * URLs.
     */
    static String base;

    public static void main(String[] args) throws Exception {
        // Port 0 lets Jetty choose a free port; the real one is read from the first connector
        // after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(Web.class, "/*");
        // The filter runs only on REQUEST dispatch, not on error dispatches such as the one
        // sendError may cause.
        context.addFilter(Filter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        for (String arg : args) {
            // For "/url@42", part[0] is "/url" and part[1] is "42", which is sent as the
            // transaction id with fixed span ids 7 and parent 3; with no @ no APM headers are
            // sent.
            String[] part = arg.split("@");
            HttpURLConnection http = (HttpURLConnection) new URL(base + part[0]).openConnection();
            if (part.length > 1) {
                http.setRequestProperty("APM-TransactionID", part[1]);
                http.setRequestProperty("APM-SpanID", "7");
                http.setRequestProperty("APM-pSpanID", "3");
            }
            // getResponseCode sends the request and waits for the answer; a header that is absent
            // prints as "null".
            System.out.println("response " + part[0] + " " + http.getResponseCode() + " " + http.getHeaderField("APM-TransactionID")
                    + " " + http.getHeaderField("APM-AgentID") + " " + http.getHeaderField("APM-SpanID")
                    + " " + http.getHeaderField("APM-pSpanID"));
        }
        // Pauses 1.5 seconds after the last response, then stops the server and exits with status
        // 0.
        Thread.sleep(1500);
        server.stop();
        System.exit(0);
    }

    /**
     * IOExceptions pass on unchanged; any other exception, such as the one /boom throws, reaches
     * Jetty wrapped in a ServletException, which it answers with an error status.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            handle(req, resp);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    private void handle(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String path = req.getRequestURI();
        System.out.println("seen " + path + " " + req.getHeader("APM-TransactionID") + " " + req.getHeader("APM-Sampled"));
        // Every branch but /boom ends at the "ok" print below.
        if (path.equals("/err")) {
            resp.sendError(404, "none");
        } else if (path.equals("/boom")) {
            throw new IllegalStateException("boom");
        } else if (path.equals("/url")) {
            // Opening the stream sends the request; /hello matches no branch, so this servlet
            // answers it with "ok".
            InputStream in = new URL(base + "/hello").openStream();
            in.close();
        } else if (path.equals("/hc4")) {
            // The sync request to /err gets the 404; the async future is waited on with get, so
            // both calls finish before this response is written.
            System.out.println("hc4 " + HttpClients.createDefault().execute(new HttpGet(base + "/err")).getStatusLine());
            CloseableHttpAsyncClient async = HttpAsyncClients.createDefault();
            async.start();
            System.out.println("async " + async.execute(new HttpGet(base + "/hello"), null).get().getStatusLine());
            async.close();
        } else if (path.equals("/hc3")) {
            System.out.println("hc3 " + new HttpClient().executeMethod(new GetMethod(base + "/hello")));
        } else if (path.equals("/dubbo")) {
            // Dubbo call from inside the traced request; the first such call also starts the
            // provider.
            System.out.println("dubbo " + Rpc.call("web"));
        }
        resp.getWriter().print("ok");
    }

    /**
     * Passes each request straight down the chain, changing neither request nor response.
     */
    public static class Filter implements javax.servlet.Filter {
        public void init(javax.servlet.FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }
}
