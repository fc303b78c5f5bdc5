/*
 * Parses two YAML documents with SnakeYAML and prints the results, then passes a callback that
 * prints "request served" to Request.serve and waits 1.5 seconds.
 */
package com.example;

import org.yaml.snakeyaml.Yaml;

/**
 * Loads its settings with SnakeYAML, then serves a request.
 */
public class YamlApp {

    public static void main(String[] args) throws Exception {
        System.out.println(new Yaml().load("server:\n  port: 8080\nname: shop\n"));
        System.out.println(new Yaml().load("- lang=java\n"));
        Request.serve(new Runnable() {
            public void run() {
                System.out.println("request served");
            }
        });
        Thread.sleep(1500);
    }
}
