/*
 * Starts RESTEasy's Netty server on a free local port with Rest as its only resource class. It
 * sends one GET to /ping carrying the APM-TransactionID, APM-SpanID and APM-pSpanID headers. It
 * then prints the status code and three response headers, waits, stops the server and exits.
 */
package com.example;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

import org.jboss.resteasy.plugins.server.netty.NettyJaxrsServer;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * RESTEasy's Netty server on 127.0.0.1 with one resource, requested once with the APM-* headers of transaction r-1.
 */
@Path("ping")
public class Rest {

    @GET
    public String ping() {
        return "pong";
    }

    public static void main(String[] args) throws Exception {
        // Port 0 picks a free port, and closing the socket frees it for the server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        NettyJaxrsServer server = new NettyJaxrsServer();
        ResteasyDeployment deployment = new ResteasyDeployment();
        // Rest is deployed as a resource class, so its @GET method answers /ping.
        deployment.getActualResourceClasses().add(Rest.class);
        server.setDeployment(deployment);
        server.setHostname("127.0.0.1");
        server.setPort(port);
        server.start();
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/ping").openConnection();
        http.setRequestProperty("APM-TransactionID", "r-1");
        http.setRequestProperty("APM-SpanID", "7");
        http.setRequestProperty("APM-pSpanID", "3");
        // getResponseCode sends the request. getHeaderField gives null for any header the response
        // lacks, and null is then printed as text.
        System.out.println("response " + http.getResponseCode() + " " + http.getHeaderField("APM-TransactionID")
                + " " + http.getHeaderField("APM-AgentID") + " " + http.getHeaderField("APM-SpanID"));
        Thread.sleep(1500);
        server.stop();
        System.exit(0);
    }
}
