/*
 * Turns a map of connection URL to connection count into an array of ConnectionInfo, and keeps a
 * list of leak suspects next to it.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseConnectionMessage implements Serializable{
    private static final long serialVersionUID = 2834975669148721916L;
    private ConnectionInfo[] connections = null;
    private List leakSuspicious = null;

    public DatabaseConnectionMessage(Map map, List list) {
        // The array has map.size() slots, filled in the map's iteration order. Keys must be
        // Strings and values Integers, or the casts throw ClassCastException. An empty map gives
        // an empty array.
        connections = new ConnectionInfo[map.size()];
        int i = 0;
        for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            ConnectionInfo connectionInfo = new ConnectionInfo((String) entry.getKey(), (Integer) entry.getValue());
            connections[i] = connectionInfo;
            i++;
        }
        // The list is stored as passed, not copied.
        leakSuspicious = list;
    }
    public ConnectionInfo[] getDatabaseConnectionMessageArray() {
        return connections;
    }
    public List getLeakSuspicious() {
        return leakSuspicious;
    }
    
    
}
