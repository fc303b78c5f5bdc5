package com.example;

/**
 * The method process is an entry point and step a span in offline-aop.xml; a woven method that throws still
 * throws to its caller; HttpURLConnection gets the field accessors.
 */
public class Batch {

    public String process(String job) {
        return step(job.length()) + job;
    }

    public int step(int n) {
        if (n == 0) {
            throw new IllegalStateException("empty job");
        }
        return n * 2;
    }

    public static void main(String[] args) throws Exception {
        Batch batch = new Batch();
        System.out.println("result " + batch.process(args[0]));
        try {
            batch.process("");
        } catch (IllegalStateException e) {
            System.out.println("caught " + e.getMessage());
        }
        Object connection = new java.net.URL("http://127.0.0.1:1/").openConnection();
        for (Class type : connection.getClass().getInterfaces()) {
            System.out.println("implements " + type.getName() + " " + type.getMethods()[0].invoke(connection));
        }
        Thread.sleep(1500);
    }
}
