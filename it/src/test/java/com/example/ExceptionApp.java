package com.example;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Serves a request that reads one exception's message and prints two others to a stream and to a writer.
 */
public class ExceptionApp {

    public static void main(String[] args) throws Exception {
        Request.serve(new Runnable() {
            public void run() {
                try {
                    Integer.parseInt("x");
                } catch (NumberFormatException e) {
                    System.out.println("bad number: " + e.getMessage());
                }
                new IllegalStateException("to a stream").printStackTrace(System.out);
                new UnsupportedOperationException("to a writer").printStackTrace(new PrintWriter(new StringWriter()));
            }
        });
        Thread.sleep(1500);
    }
}
