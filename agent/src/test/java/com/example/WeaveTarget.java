/*
 * Gives the weaving test simple bodies to wrap: one method per return kind (int, long, double,
 * String, void, static), a throwing method, one that catches its own exception, and a nested class
 * whose only effect is a counter. Each result can be checked by hand.
 */
package com.example;

/**
 * Woven by AspectClassVisitorTest. It lives outside org.pelnolor.apm, whose classes the
 * transformer skips and exception capture ignores.
 */
public class WeaveTarget {

    private final String name;

    public WeaveTarget(String name) {
        this.name = name;
    }

    public int sum(int a, int b) {
        return a + b;
    }

    public long twice(long v) {
        return v * 2;
    }

    public double half(double v) {
        return v / 2;
    }

    public String greet(String name) {
        return "hi " + name;
    }

    public void touch(String s) {
    }

    public static int square(int v) {
        return v * v;
    }

    public int fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The NumberFormatException is caught inside the body, so a wrapper sees a normal return of -1
     * and no exception.
     */
    public int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String both(String s) {
        return s + name;
    }

    public static int div(int a, int b) {
        // sum is the one local the exception test expects to be recorded; div(6, 3) gives 9 / 3 =
        // 3, while div(1, 0) throws ArithmeticException.
        int sum = a + b;
        return sum / b;
    }

    public static class Quiet {
        /**
         * Counts runs, showing the body executed even when no advice is applied.
         */
        public static int calls;

        public void run() {
            calls++;
        }
    }
}
