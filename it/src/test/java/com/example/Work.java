package com.example;

/**
 * A program that the agent is attached to: prints "program started", then calls run (which calls step) a number of
 * times, each run sleeping the given milliseconds and followed by a pause; step reads the message of an exception.
 * Arguments: [sleep ms] [runs] [pause ms, 1000].
 */
public class Work {

    public static void main(String[] args) throws Exception {
        long sleep = args.length > 0 ? Long.parseLong(args[0]) : 0;
        int runs = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        long pause = args.length > 2 ? Long.parseLong(args[2]) : 1000;
        System.out.println("program started");
        for (int i = 0; i < runs; i++) {
            new Work().run(sleep);
            Thread.sleep(pause);
        }
        Thread.sleep(1500);
        System.out.println("program ended");
    }

    public void run(long sleep) throws Exception {
        step();
        Thread.sleep(sleep);
    }

    public void step() {
        new Problem("read by the program").getMessage();
    }

    static class Problem extends Exception {
        Problem(String message) {
            super(message);
        }
    }
}
