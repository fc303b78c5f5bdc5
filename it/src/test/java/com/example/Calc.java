package com.example;

/**
 * With com.example. as an exception package, div throws inside the traced entry run.
 */
public class Calc {

    public int div(int a, int b) {
        int sum = a + b;
        int q = a / b;
        return q + sum;
    }

    public void run() {
        try {
            div(10, 0);
        } catch (ArithmeticException e) {
            System.out.println("caught " + e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        new Calc().run();
        Thread.sleep(1500);
    }
}
