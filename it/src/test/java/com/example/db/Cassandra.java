/*
 * Starts the Simulacron CQL simulator with one node on a free loopback port, connects the DataStax
 * driver 3 to it, and in run sends a plain query, a prepared and bound query and a batch of one
 * insert. It then closes the cluster and the simulator, pauses 1.5 seconds and exits with status
 * 0.
 */
package com.example.db;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.SimpleStatement;
import com.datastax.oss.simulacron.common.cluster.NodeSpec;
import com.datastax.oss.simulacron.server.Server;

/**
 * Cassandra driver 3 CQL against the Simulacron CQL protocol simulator in this JVM.
 */
public class Cassandra {

    public static void main(String[] args) throws Exception {
        // A free port is found by binding port 0; the socket is closed so the simulated node can
        // take the port.
        ServerSocket socket = new ServerSocket(0);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), socket.getLocalPort());
        socket.close();
        Server server = Server.builder().build();
        // Registers a single node at that address, which the driver then uses as its contact
        // point.
        server.register(NodeSpec.builder().withAddress(address));
        // withoutMetrics turns off the driver's metrics collection.
        Cluster cluster = Cluster.builder().addContactPointsWithPorts(address).withoutMetrics().build();
        new Cassandra().run(cluster.connect());
        cluster.close();
        server.close();
        Thread.sleep(1500);
        System.exit(0);
    }

    public void run(Session session) {
        session.execute("select * from ks.t");
        session.execute(session.prepare("select a from ks.t").bind());
        // The batch holds one simple insert statement, sent as a single request.
        session.execute(new BatchStatement().add(new SimpleStatement("insert into ks.t (a) values (1)")));
    }
}
