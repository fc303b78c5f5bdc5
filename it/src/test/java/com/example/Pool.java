package com.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The method submit is an entry point in offline-aop.xml; the task it hands to a ThreadPoolExecutor continues the trace.
 */
public class Pool implements Runnable {

    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    private final CountDownLatch done = new CountDownLatch(1);

    public void run() {
        System.out.println("task ran");
        done.countDown();
    }

    public void submit() throws Exception {
        EXECUTOR.execute(this);
        done.await();
    }

    public static void main(String[] args) throws Exception {
        new Pool().submit();
        Thread.sleep(1500);
        EXECUTOR.shutdown();
    }
}
