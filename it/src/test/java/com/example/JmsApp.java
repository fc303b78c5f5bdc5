/*
 * Starts an in-JVM ActiveMQ broker, puts a listener on queue "orders", and sends one order from
 * run before calling send. send then sends an order and a receipt. The latch counts both orders at
 * the listener, and a blocking receive takes the receipt. Results go to standard output for the
 * caller to compare.
 */
package com.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Sends to queues "orders" and "receipts" of an ActiveMQ broker in this JVM inside the traced send, after an
 * order sent outside it; a MessageListener takes both orders and receive takes "receipts".
 */
public class JmsApp {

    /**
     * Errors from run are only printed, and the program still sleeps and exits so its output ends
     * the same way.
     */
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
        Connection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false")
                .createConnection();
        connection.start();
        // Two counts: the untraced order sent from run and the order sent inside send.
        final CountDownLatch heard = new CountDownLatch(2);
        Session listening = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        listening.createConsumer(listening.createQueue("orders")).setMessageListener(new MessageListener() {
            public void onMessage(Message message) {
                heard.countDown();
            }
        });
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // This order is sent directly from run, before send is called.
        session.createProducer(session.createQueue("orders")).send(session.createTextMessage("untraced order"));
        send(session);
        // Waits up to 5000 ms and prints null if no receipt arrives.
        System.out.println("received " + session.createConsumer(session.createQueue("receipts")).receive(5000));
        System.out.println("heard " + heard.await(5, TimeUnit.SECONDS));
        connection.close();
    }

    /**
     * Both messages are sent inside this one method call.
     */
    public static void send(Session session) throws JMSException {
        session.createProducer(session.createQueue("orders")).send(session.createTextMessage("order"));
        session.createProducer(session.createQueue("receipts")).send(session.createTextMessage("receipt"));
    }
}
