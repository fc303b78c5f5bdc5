/*
 * Starts a Qpid Broker-J broker in memory on a free local port, with a JSON config written to a
 * temporary work directory. It then connects with the RabbitMQ client, declares queue "jobs" and
 * registers a consumer. Next it publishes one message through send and waits for the consumer to
 * count it down. It closes the connection before shutting the broker down. The printed "heard"
 * line shows whether delivery happened within five seconds.
 */
package com.example;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.qpid.server.SystemLauncher;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

/**
 * Publishes to queue "jobs" of an AMQP 0-9-1 broker (Qpid Broker-J) in this JVM inside the traced send; a
 * DefaultConsumer takes it.
 */
public class RabbitApp {

    public static void main(String[] args) throws Exception {
        try {
            run();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread.sleep(1500);
        System.exit(0);
    }

    private static void run() throws Exception {
        // Binding port 0 finds a free port, and closing the socket frees it so the broker can
        // listen on it.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        File work = Files.createTempDirectory("qpid").toFile();
        File config = new File(work, "config.json");
        Files.write(config.toPath(), ("{\"name\":\"broker\",\"modelVersion\":\"9.0\",\"authenticationproviders\":[{\"name\":"
                + "\"plain\",\"type\":\"Plain\",\"secureOnlyMechanisms\":[],\"users\":[{\"name\":\"guest\",\"type\":\"managed\",\"password\":\"guest\"}]}],"
                + "\"ports\":[{\"name\":\"AMQP\",\"port\":" + port + ",\"bindingAddress\":\"127.0.0.1\",\"authenticationProvider\":"
                + "\"plain\",\"protocols\":[\"AMQP_0_9_1\"],\"virtualhostaliases\":[{\"name\":\"default\",\"type\":\"defaultAlias\"}]}],"
                + "\"virtualhostnodes\":[{\"name\":\"default\",\"type\":\"Memory\",\"defaultVirtualHostNode\":true,"
                + "\"virtualHostInitialConfiguration\":\"{\\\"type\\\":\\\"Memory\\\"}\"}]}").getBytes(StandardCharsets.UTF_8));
        // The broker keeps its working files under the temporary directory.
        System.setProperty("qpid.work_dir", work.getPath());
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("type", "Memory");
        // The broker's own configuration is in memory, and its starting state comes from the
        // config file.
        attributes.put("initialConfigurationLocation", config.toURI().toString());
        SystemLauncher broker = new SystemLauncher();
        broker.startup(attributes);

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setPort(port);
        Connection connection = factory.newConnection();
        Channel channel = connection.createChannel();
        // Declares a queue that is not durable, not exclusive and not auto-deleted.
        channel.queueDeclare("jobs", false, false, false, null);
        final CountDownLatch heard = new CountDownLatch(1);
        // With auto-acknowledge set, the consumer only needs to count down.
        channel.basicConsume("jobs", true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                heard.countDown();
            }
        });
        send(channel);
        System.out.println("heard " + heard.await(5, TimeUnit.SECONDS));
        connection.close();
        broker.shutdown();
    }

    public static void send(Channel channel) throws IOException {
        // An empty exchange name is the default exchange, which routes by the queue name "jobs".
        channel.basicPublish("", "jobs", null, "job".getBytes(StandardCharsets.UTF_8));
    }
}
