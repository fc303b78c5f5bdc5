package com.example;

/**
 * The application's request handler; the tests make serve an entry point in offline-aop.xml, so each call is a trace.
 */
public class Request {

    public static void serve(Runnable work) {
        work.run();
    }
}
