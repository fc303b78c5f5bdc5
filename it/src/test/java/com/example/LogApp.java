/*
 * Configures log4j from in-memory properties and gets an slf4j logger. It then logs one line
 * through each of them inside Request.serve, so both calls happen within one request.
 */
package com.example;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.LoggerFactory;

/**
 * Logs through log4j 1.2 and through slf4j (logback or slf4j-simple, whichever is on the class path) in a request.
 */
public class LogApp {

    public static void main(String[] args) throws Exception {
        // Sends the root logger's INFO output to the console, printing only the message and a
        // newline.
        Properties log4j = new Properties();
        log4j.setProperty("log4j.rootLogger", "INFO, out");
        log4j.setProperty("log4j.appender.out", "org.apache.log4j.ConsoleAppender");
        log4j.setProperty("log4j.appender.out.layout", "org.apache.log4j.PatternLayout");
        log4j.setProperty("log4j.appender.out.layout.ConversionPattern", "%m%n");
        PropertyConfigurator.configure(log4j);
        // The logger is looked up outside the request; only the logging calls run inside it.
        final org.slf4j.Logger slf4j = LoggerFactory.getLogger(LogApp.class);
        Request.serve(new Runnable() {
            public void run() {
                Logger.getLogger(LogApp.class).info("hello log4j");
                slf4j.info("hello slf4j");
            }
        });
        Thread.sleep(1500);
    }
}
