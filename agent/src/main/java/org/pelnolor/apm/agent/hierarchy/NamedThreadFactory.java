package org.pelnolor.apm.agent.hierarchy;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named from a fixed prefix, the first one bare and later ones numbered, e.g.
 * "worker", "worker-2", "worker-3".
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String        namePrefix;
    private final boolean       daemon;
    private final AtomicInteger counter = new AtomicInteger(1);

    public NamedThreadFactory(String name, boolean daemon){
        this.namePrefix = name;
        this.daemon = daemon;
    }

    public Thread newThread(Runnable r) {
        int no = counter.getAndIncrement();
        String threadName = namePrefix;
        if (no != 1) {
            threadName += "-" + no;
        }

        Thread t = new Thread(r, threadName);
        // When daemon is false, the thread keeps the daemon status it inherits from the thread
        // that creates it.
        if (daemon) t.setDaemon(true);
        return t;
    }

}
