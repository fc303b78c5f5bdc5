package org.pelnolor.apm.agent.database;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts open connections per database URL. A connection closed in another transaction than the
 * one that got it outlived its transaction and is listed as a suspected leak.
 */
public class ConnectionRecorder {
    private static final Map OPEN = new IdentityHashMap();
    private static final Map COUNTS = new HashMap();
    private static final List LEAKS = new ArrayList();

    public static synchronized void recordConnection(String tid, String url, Connection c) {
        if (OPEN.put(c, tid) == null) {
            Integer count = (Integer) COUNTS.get(url);
            COUNTS.put(url, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        }
    }

    /**
     * A close of a connection never recorded changes nothing.
     */
    public static synchronized void recordClose(String tid, String url, Connection c) {
        if (!OPEN.containsKey(c)) {
            return;
        }
        String openedIn = (String) OPEN.remove(c);
        Integer count = (Integer) COUNTS.get(url);
        if (count != null) {
            COUNTS.put(url, Integer.valueOf(count.intValue() - 1));
        }
        if (openedIn == null ? tid != null : !openedIn.equals(tid)) {
            Map leak = new HashMap();
            leak.put("url", url);
            leak.put("transactionId", openedIn);
            leak.put("closeTransactionId", tid);
            LEAKS.add(leak);
        }
    }

    /**
     * url to Integer open count, a copy.
     */
    public static synchronized Map getConnectionCounts() {
        return new HashMap(COUNTS);
    }

    /**
     * The suspected leaks since the last call; each report takes them once.
     */
    public static synchronized List takeLeakSuspicious() {
        List taken = new ArrayList(LEAKS);
        LEAKS.clear();
        return taken;
    }
}
