/*
 * Forwards to ConnectionRecorder, which does the locking, so both calls are safe from any thread.
 */
package org.pelnolor.apm.agent.datasource;

import java.util.List;
import java.util.Map;

import org.pelnolor.apm.agent.database.ConnectionRecorder;

/**
 * What AgentReport sends of the connections ConnectionRecorder saw.
 */
public class ConnectionMonitor {

    public static Map getConnectionCounts() {
        return ConnectionRecorder.getConnectionCounts();
    }

    /**
     * Drains the recorder's list, so a second call right after returns an empty list.
     */
    public static List getLeakSuspicious() {
        return ConnectionRecorder.takeLeakSuspicious();
    }
}
