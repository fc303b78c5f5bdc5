package com.example;

/**
 * A program that the agent is attached to: it prints a line and ends.
 */
public class Hello {

    public static void main(String[] args) throws Exception {
        System.out.println("hello from the program");
    }
}
