/*
 * Process-wide singleton holding two concurrent maps. The WebLogic advices record file paths in
 * processedFiles with the value Boolean.TRUE, so a recorded file is not rewritten again.
 */
package org.pelnolor.apm.extension.jsinject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceRegistry {

    private static ResourceRegistry INSTANCE = new ResourceRegistry();
    private Map handledResources = new ConcurrentHashMap();
    private Map processedFiles = new ConcurrentHashMap();

    private ResourceRegistry() {
    }

    public static ResourceRegistry getInstance() {
        return INSTANCE;
    }

    public Map getHandledResources() {
        return handledResources;
    }

    public Map getProcessedFiles() {
        return processedFiles;
    }

}
