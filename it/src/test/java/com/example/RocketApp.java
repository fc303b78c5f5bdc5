/*
 * Starts a name server and a broker in this JVM, using a temporary store and a topic "T" with one
 * queue. Two push consumers, one Apache and one com.alibaba.rocketmq, listen on the topic. A
 * producer then sends an untraced message followed by the traced send. A pull consumer of each
 * client pulls synchronously from offset 1 and asynchronously from offsets 1 and 0. One latch
 * gathers every listener and callback, and all results are printed.
 */
package com.example;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.PullCallback;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * A name server (127.0.0.1:9876) and a broker in this JVM; a message sent outside a trace, then the traced send
 * put two messages on topic "T". Push listeners on one consume thread take both, a pull and a pull callback take the
 * traced one (offset 1), and a pull callback takes both in one batch (offset 0).
 */
public class RocketApp {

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
        // as BrokerStartup does: without it the broker registers in the old form and the name server keeps no topic
        System.setProperty("rocketmq.client.log.loadconfig", "false");
        // Every request carries the current RocketMQ version.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        String home = Files.createTempDirectory("rocketmq").toString();
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home + "/kv.json");
        namesrvConfig.setConfigStorePath(home + "/namesrv.properties");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        // Every client below reaches the name server at this port.
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(home);
        store.setStorePathCommitLog(home + File.separator + "commitlog");
        // 1 << 20 gives 1048576-byte commit log files and 1 << 16 gives 65536-byte consume queue
        // files. This keeps the store in the temporary directory small.
        store.setMappedFileSizeCommitLog(1 << 20);
        store.setMappedFileSizeConsumeQueue(1 << 16);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        broker.initialize();
        broker.start();
        // The topic has one read queue and one write queue, so both messages land in the same
        // queue at offsets 0 and 1.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("T", 1, 1, 6));
        // Registering right away tells the name server about topic T before any client looks up
        // its route.
        broker.registerBrokerAll(true, false, true);

        // Eight counts: two messages at each of the two push listeners, plus the two callback
        // pulls of each client.
        final CountDownLatch heard = new CountDownLatch(8);
        DefaultMQPushConsumer push = new DefaultMQPushConsumer("push");
        push.setNamesrvAddr("127.0.0.1:9876");
        push.subscribe("T", "*");
        // One consume thread per push consumer.
        push.setConsumeThreadMin(1);
        push.registerMessageListener(new MessageListenerConcurrently() {
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
                heard.countDown();
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        push.start();
        com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer alibabaPush =
                new com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer("alibabaPush");
        alibabaPush.setNamesrvAddr("127.0.0.1:9876");
        // This consumer starts from the first offset, so it also receives the untraced message.
        alibabaPush.setConsumeFromWhere(com.alibaba.rocketmq.common.consumer.ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        alibabaPush.subscribe("T", "*");
        alibabaPush.setConsumeThreadMin(1);
        alibabaPush.registerMessageListener(new com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently() {
            public com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus consumeMessage(
                    List<com.alibaba.rocketmq.common.message.MessageExt> msgs,
                    com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext context) {
                heard.countDown();
                return com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }
        });
        alibabaPush.start();

        DefaultMQProducer producer = new DefaultMQProducer("producer");
        producer.setNamesrvAddr("127.0.0.1:9876");
        producer.start();
        // The untraced message is stored at offset 0.
        producer.send(new Message("T", "untraced order".getBytes("UTF-8")));
        // The traced message follows at offset 1.
        send(producer);

        DefaultMQPullConsumer pull = new DefaultMQPullConsumer("pull");
        pull.setNamesrvAddr("127.0.0.1:9876");
        pull.start();
        MessageQueue queue = pull.fetchSubscribeMessageQueues("T").iterator().next();
        // Pulls from offset 1, up to 32 messages, and prints how many were found.
        System.out.println("pulled " + pull.pull(queue, "*", 1, 32).getMsgFoundList().size());
        PullCallback callback = new PullCallback() {
            public void onSuccess(PullResult result) {
                heard.countDown();
            }

            public void onException(Throwable e) {
                e.printStackTrace();
            }
        };
        pull.pull(queue, "*", 1, 32, callback);
        // Pulling from offset 0 returns both messages in one batch.
        pull.pull(queue, "*", 0, 32, callback);
        com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer alibabaPull =
                new com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer("alibabaPull");
        alibabaPull.setNamesrvAddr("127.0.0.1:9876");
        alibabaPull.start();
        com.alibaba.rocketmq.common.message.MessageQueue alibabaQueue = alibabaPull.fetchSubscribeMessageQueues("T").iterator().next();
        System.out.println("pulled " + alibabaPull.pull(alibabaQueue, "*", 1, 32).getMsgFoundList().size());
        com.alibaba.rocketmq.client.consumer.PullCallback alibabaCallback = new com.alibaba.rocketmq.client.consumer.PullCallback() {
            public void onSuccess(com.alibaba.rocketmq.client.consumer.PullResult result) {
                heard.countDown();
            }

            public void onException(Throwable e) {
                e.printStackTrace();
            }
        };
        alibabaPull.pull(alibabaQueue, "*", 1, 32, alibabaCallback);
        alibabaPull.pull(alibabaQueue, "*", 0, 32, alibabaCallback);
        // Waits up to 20 seconds and prints false if any of the eight counts is missing.
        System.out.println("heard " + heard.await(20, TimeUnit.SECONDS));
    }

    public static void send(DefaultMQProducer producer) throws Exception {
        // Prints the send status the broker returned.
        System.out.println("sent " + producer.send(new Message("T", "order".getBytes("UTF-8"))).getSendStatus());
    }
}
