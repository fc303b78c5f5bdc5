/*
 * Starts an in-JVM Redis mock on a free loopback port, sets and gets key k over a Jedis connection
 * in run, then stops the server, pauses 1.5 seconds and exits with status 0.
 */
package com.example.db;

import java.net.InetAddress;

import com.github.fppt.jedismock.RedisServer;

import redis.clients.jedis.Jedis;

/**
 * Jedis 3 commands against an in-JVM Redis server.
 */
public class Redis {

    public static void main(String[] args) throws Exception {
        RedisServer server = RedisServer.newRedisServer(0, InetAddress.getLoopbackAddress()).start();
        new Redis().run(server.getBindPort());
        server.stop();
        Thread.sleep(1500);
        System.exit(0);
    }

    public void run(int port) {
        Jedis jedis = new Jedis("127.0.0.1", port);
        jedis.set("k", "v");
        jedis.get("k");
        jedis.close();
    }
}
