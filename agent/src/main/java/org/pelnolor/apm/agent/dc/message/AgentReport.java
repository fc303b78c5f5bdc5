/*
 * Gathers a point-in-time report of one agent: memory pools, garbage collectors, threads, a heap
 * histogram, the process id and a formatted creation time, all read from the platform MXBeans and
 * agent helpers while the report is built. The two private constructors take the same leading
 * arguments and differ only in the seventh parameter, a DatabaseConnectionMessage or a boolean,
 * and that parameter's type decides which one each entry point reaches. Every field is set during
 * construction, and only the database connection data can be replaced afterwards, through its
 * setter.
 */
package org.pelnolor.apm.agent.dc.message;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.pelnolor.apm.agent.common.context.message.MessageList;
import org.pelnolor.apm.agent.common.id.IdGenerator;
import org.pelnolor.apm.agent.common.trace.TracerFactory;
import org.pelnolor.apm.agent.datasource.ConnectionMonitor;
import org.pelnolor.apm.agent.dc.heap.HeapHistogramParser;
import org.pelnolor.apm.agent.dc.heap.HeapHistogramReader;
import org.pelnolor.apm.agent.hierarchy.ProcessInfo;

/**
 * Snapshot of agent and JVM state. The public constructor adds database connection data but no
 * properties. create() adds system properties and MessageList entries but no database data.
 */
public class AgentReport implements Serializable {
    /**
     * A fixed serialVersionUID keeps the Java serialization check from rejecting reports written
     * by another build of this class.
     */
    private static final long serialVersionUID = -6010438719948997536L;
    /**
     * Stays null unless the report is built by create(). There it is a list of maps, holding the
     * system properties first and then the MessageList entries.
     */
    private List properties = null;
    private String agentId;
    private String creationTime;
    private String pid;
    private MemoryPoolMessage memoryPool;
    private GarbageCollectorMessage garbageCollector;
    private ThreadDump thread;
    private HeapHistogramParser histogram;
    private DatabaseConnectionMessage databaseConnectionMessage;
    /**
     * Not transient, so the formatter is serialized together with the report. SimpleDateFormat is
     * Serializable, so this does not fail.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    private static boolean initialized = false;
    
    /**
     * Java evaluates the arguments from left to right, so the timestamp is taken before the
     * MXBean, heap histogram and connection data are collected, and creationTime marks the start
     * of the snapshot.
     */
    public AgentReport() {
        this(IdGenerator.getAgentId(), System.currentTimeMillis(), 
                new MemoryPoolMessage(ManagementFactory.getMemoryPoolMXBeans()), 
                new GarbageCollectorMessage(ManagementFactory.getGarbageCollectorMXBeans()), 
                new ThreadDump(ManagementFactory.getThreadMXBean()),
                HeapHistogramReader.readHeapHistogram(),
                new DatabaseConnectionMessage(ConnectionMonitor.getConnectionCounts(),ConnectionMonitor.getLeakSuspicious()),
                String.valueOf(ProcessInfo.getPid()));
    }
    
    /**
     * Picked by the no-arg constructor because its seventh argument is a
     * DatabaseConnectionMessage. It leaves properties null.
     */
    private AgentReport(String agentId, 
            long millisTime, 
            MemoryPoolMessage memoryPool, 
            GarbageCollectorMessage garbageCollector, 
            ThreadDump thread, 
            HeapHistogramParser histogram,
            DatabaseConnectionMessage databaseConnectionMessage,
            String pid) {
        // Each report's own formatter, since two reports may be built at once, is set to GMT+8, so
        // creationTime is in UTC+8: millis 0 formats as "1970-01-01 08:00:00".
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        // With no agent id, the tracer's id is used instead.
        if (agentId == null) {
            // The fallback applies only when IdGenerator returned null. It makes the tracer's id
            // the report's id.
            this.agentId = TracerFactory.getTracer().getAgentId();
        } else {
            this.agentId = agentId;
        }
        // The long is boxed to a Long, and DateFormat.format(Object) reads a Number as epoch
        // milliseconds. For example, 86400000 gives "1970-01-02 08:00:00".
        this.creationTime = dateFormat.format(millisTime);
        this.memoryPool = memoryPool;
        this.garbageCollector = garbageCollector;
        this.thread = thread;
        // A null pid leaves the field at its default null, so a null pid has the same effect as
        // assigning it.
        if (pid != null)
            this.pid = pid;
        this.histogram = histogram;
        this.databaseConnectionMessage=databaseConnectionMessage;
    }
    
    /**
     * Passing true as the seventh argument picks the boolean constructor, so both properties and
     * messages are always collected. databaseConnectionMessage stays null until
     * setDatabaseConnectionMessage is called.
     */
    public static AgentReport create() {
        return new AgentReport(
                IdGenerator.getAgentId(), 
                System.currentTimeMillis(), 
                new MemoryPoolMessage(
                        ManagementFactory.getMemoryPoolMXBeans()), 
                        new GarbageCollectorMessage(
                                ManagementFactory.getGarbageCollectorMXBeans()), 
                                new ThreadDump(
                                        ManagementFactory.getThreadMXBean()),
                                        HeapHistogramReader.readHeapHistogram(),
                                        true,
                                        String.valueOf(ProcessInfo.getPid()));
    }
    
    /**
     * When initialized is true, building the report touches the global system properties and the
     * shared MessageList. The cost grows with the size of both.
     */
    private AgentReport(String agentId, 
            long millisTime, 
            MemoryPoolMessage memoryPool, 
            GarbageCollectorMessage garbageCollector, 
            ThreadDump thread, 
            HeapHistogramParser histogram,
            boolean initialized,
            String pid) {
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        // When false, properties stays null.
        if(initialized) {
            Properties prop = System.getProperties();
            if(prop != null) {
                // The list is created only here, so a report built with initialized false returns
                // null from getProperties.
                this.properties = new ArrayList();
                // Each system property becomes a map with "key" and "value" entries, for example
                // key "java.version".
                for(Iterator it = prop.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry)it.next();
                    Map map = new HashMap();
                    map.put("key", entry.getKey());
                    map.put("value", entry.getValue());
                    this.properties.add(map);
                }

            }
            // Locking the shared list stops other threads changing it while it is copied.
            synchronized(MessageList.messages) {
                if(MessageList.messages != null) {
                    Map map;
                    // Every element must be a Map. They are added after the system properties, in
                    // the same list.
                    for(Iterator it = MessageList.messages.iterator(); it.hasNext(); this.properties.add(map))
                        map = (Map)it.next();

                }
            }
        }
        if (agentId == null) {
            this.agentId = TracerFactory.getTracer().getAgentId();
        } else {
            this.agentId = agentId;
        }
        if (pid != null)
            this.pid = pid;
        // The creation time is the millisTime passed in, not the time the copying above finished.
        this.creationTime = dateFormat.format(millisTime);
        this.memoryPool = memoryPool;
        this.garbageCollector = garbageCollector;
        this.thread = thread;
        this.histogram = histogram;
    }

    

    public MemoryPoolMessage getMemoryPool() {
        return memoryPool;
    }
    
    public GarbageCollectorMessage getGarbageCollector() {
        return garbageCollector;
    }
    
    public ThreadDump getThread() {
        return thread;
    }

    public HeapHistogramParser getHistogram() {
        return histogram;
    }
    
    public String getAgentId() {
        return agentId;
    }
    
    public String getPid() {
        return pid;
    }
    
    public String getCreationTime() {
        return creationTime;
    }
    
    /**
     * Returns the list itself, not a copy, so a change made by a caller is seen by every other
     * holder of this report.
     */
    public List getProperties() {
        return properties;
    }

    public DatabaseConnectionMessage getDatabaseConnectionMessage() {
        return databaseConnectionMessage;
    }

    /**
     * The only field that can change after construction. It lets database data be attached to a
     * report from create().
     */
    public void setDatabaseConnectionMessage(DatabaseConnectionMessage databaseConnectionMessage) {
        this.databaseConnectionMessage = databaseConnectionMessage;
    }
    
}
