package org.pelnolor.apm.agent.config;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resources at the root of the agent jar. The system loader finds them whether the agent classes
 * were defined by it or by the bootstrap loader.
 */
public class ResourceLoader {

    /**
     * Never returns null: a missing resource throws FileNotFoundException.
     */
    public static InputStream openResource(String name) throws IOException {
        InputStream in = ClassLoader.getSystemResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException("No resource " + name + " in the agent jar");
        }
        return in;
    }
}
