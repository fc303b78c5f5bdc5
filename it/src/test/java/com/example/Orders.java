package com.example;

/**
 * A program the agent traces through offline-aop.xml: handle is the entry, step and place its children. Arguments:
 * entries per thread, threads.
 */
public class Orders {

    public static void main(String[] args) throws Exception {
        final int entries = Integer.parseInt(args[0]);
        Thread[] threads = new Thread[Integer.parseInt(args[1])];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < entries; i++) {
                        handle("A-" + i);
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        Thread.sleep(1500);
    }

    static String handle(String id) {
        step(3);
        return place(id);
    }

    static void step(int depth) {
        if (depth > 0) {
            step(depth - 1);
        }
    }

    static String place(String id) {
        return "R-" + id;
    }
}
