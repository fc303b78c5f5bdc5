package org.pelnolor.apm.agent.hierarchy;

import java.net.URL;

import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

/**
 * Finds class-file resources that a class cannot find itself. The bootstrap finder is used while
 * the JDK still lets it reach getBootstrapResource; otherwise every lookup returns null.
 */
public abstract class ResourceFinder {

    static final AgentLogger LOG = LoggerFactory.getLogger(ResourceFinder.class);

    private static ResourceFinder instance;

    public static synchronized ResourceFinder getInstance() {
        if (instance == null) {
            try {
                instance = new BootstrapResourceFinder();
            } catch (Throwable t) {
                // getBootstrapResource is gone or inaccessible on JDK 9+.
                instance = new EmptyResourceFinder();
            }
        }
        return instance;
    }

    public abstract URL findResource(String name);
}
