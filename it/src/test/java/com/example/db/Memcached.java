/*
 * Starts a jmemcached daemon on a free loopback port, backed by a FIFO cache map, points the
 * Whalin client's default socket pool at it, and in run sets and then gets key k. It then shuts
 * the pool and the daemon down, pauses 1.5 seconds and exits with status 0.
 */
package com.example.db;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.thimbleware.jmemcached.CacheImpl;
import com.thimbleware.jmemcached.Key;
import com.thimbleware.jmemcached.LocalCacheElement;
import com.thimbleware.jmemcached.MemCacheDaemon;
import com.thimbleware.jmemcached.storage.hash.ConcurrentLinkedHashMap;
import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

/**
 * The Whalin Memcached client against jmemcached, a memcached server in this JVM.
 */
public class Memcached {

    public static void main(String[] args) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        MemCacheDaemon<LocalCacheElement> daemon = new MemCacheDaemon<LocalCacheElement>(new CacheImpl(
                ConcurrentLinkedHashMap.<Key, LocalCacheElement>create(ConcurrentLinkedHashMap.EvictionPolicy.FIFO, 100, 1 << 20)));
        daemon.setAddr(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        daemon.start();
        SockIOPool pool = SockIOPool.getInstance();
        pool.setServers(new String[] {"127.0.0.1:" + port});
        // initialize must follow setServers; a MemCachedClient built with no pool name uses this
        // default pool.
        pool.initialize();
        new Memcached().run(new MemCachedClient());
        pool.shutDown();
        daemon.stop();
        Thread.sleep(1500);
        System.exit(0);
    }

    public void run(MemCachedClient mc) {
        mc.set("k", "v");
        mc.get("k");
    }
}
