/*
 * Obtains a class histogram of the running JVM by attaching to its own process through the attach
 * API, loaded by reflection from the class path or from the JDK's lib/tools.jar. readHeapHistogram
 * is the entry point: it asks getHeapHistogramStream for the histogram text, which attaches lazily
 * through getVirtualMachine and caches the handle in attachedVm. The stream is then handed to a
 * HeapHistogramParser whose format is chosen by VM name. The shared flag heapHistoEnabled gates
 * every request, and the methods touching attachedVm are synchronized on the class so attach and
 * read do not interleave.
 */
package org.pelnolor.apm.agent.dc.heap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class HeapHistogramReader {
	private static final AgentLogger LOG = LoggerFactory.getLogger(HeapHistogramReader.class);
    /**
     * Handle returned by VirtualMachine.attach, typed Object because the attach class is loaded
     * reflectively; null until an attach succeeds.
     */
    static Object attachedVm;
    private static boolean heapHistoEnabled = isOracleOrSunVm();
    /**
     * Process id of this JVM as text, computed once at class load and passed to attach.
     */
    static final String pid = getProcessId(); 

    // The following are constants for calling com.sun.tools.attach.VirtualMachine via reflection.
    static final String toolsJarPath[] = new String[] { "lib", "tools.jar" };
    static final String VIRTUAL_MACHINE_CLASS = "com.sun.tools.attach.VirtualMachine";
    static final String heapHistoCommand = "heapHisto"; 
    static final String LIVE_OPTION = "-live";
    static final String ALL_OPTION = "-all";
    /**
     * The outer array is the argument list for Method.invoke and the inner array is the single
     * Object[] parameter of heapHisto, so the call receives {"-all"}.
     */
    static Object[] heapHistoArgs = new Object[] { new Object[] { ALL_OPTION } };

    /**
     * True when java.vendor mentions Oracle or Sun; the result seeds heapHistoEnabled at class
     * load.
     */
    static boolean isOracleOrSunVm() {
        String vendor = System.getProperty("java.vendor");
        return pid != null && pid.equals("") || vendor.contains("Oracle") || vendor.contains("Sun");
    }
    

    static synchronized Object getVirtualMachine()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, MalformedURLException {
        // Attach happens once; later calls return the cached handle.
        if (attachedVm == null) {
            Method attachMethod = loadVirtualMachineClass(VIRTUAL_MACHINE_CLASS).getMethod("attach", new Class[] { String.class });
            try {
                attachedVm = attachMethod.invoke(null, new Object[] { pid });
            } finally {
                // Runs even when invoke throws, so a failed attach leaves heapHistoEnabled false
                // and later getHeapHistogramStream calls throw IllegalStateException instead of
                // retrying.
                heapHistoEnabled = attachedVm != null;
            }
        }
        return attachedVm;
    }

    /**
     * Tries the current class path first, then a new class loader over tools.jar.
     */
    private static Class loadVirtualMachineClass(String vmClass) throws ClassNotFoundException, MalformedURLException {
        try {
            return Class.forName(vmClass);
        } catch (ClassNotFoundException e) {
            File javaHome = new File(System.getProperty("java.home"));
            // When java.home is the jre directory inside a JDK, step up to the JDK root:
            // /opt/jdk/jre becomes /opt/jdk and tools.jar is sought at /opt/jdk/lib/tools.jar.
            if (javaHome.getName().equalsIgnoreCase("jre")) {
                javaHome = javaHome.getParentFile();
            }
            File toolsJar = javaHome;
            for (String file : toolsJarPath) {
                toolsJar = new File(toolsJar, file);
            }
            // A missing jar is only logged; loading still proceeds and Class.forName then throws
            // ClassNotFoundException to the caller.
            if (!toolsJar.exists()) LOG.error(e);
            // now create a new class loader with tools.jar as its URL element
            URLClassLoader classLoader = URLClassLoader.newInstance(new URL[] { toolsJar.toURI().toURL() });

            return Class.forName(vmClass, true, classLoader);
        }
    }
    
    public static synchronized InputStream getHeapHistogramStream() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, MalformedURLException {
        if (!heapHistoEnabled) {
            throw new IllegalStateException("Heap histogram not enabled");
        }
        // Looks up heapHisto(Object[]) on the runtime class of the attached handle and returns its
        // result as an InputStream that the caller must close.
        return (InputStream) getVirtualMachine().getClass().getMethod(heapHistoCommand, new Class[] { Object[].class }).invoke(getVirtualMachine(),
                heapHistoArgs);
    }

    public static String getProcessId() {
        // First method: the runtime name starts with the PID
    	String pid = ManagementFactory.getRuntimeMXBean().getName();
    	// The runtime name has the form pid@host, so the text before '@' is the id, e.g.
    	// "4711@build" gives "4711".
    	pid = pid.substring(0, pid.indexOf("@"));
    	
        if (pid == null || pid.equals("")) {
            // The other way of getting PID is looking into /proc/self
            try {
				// On Linux /proc/self links to /proc/<pid>, so the canonical file's name is the
				// id; if resolving fails the error is logged and the earlier value is returned.
				File selfFile = new File("/proc/self").getCanonicalFile();
	            pid = selfFile.getName();
			} catch (IOException e) {
				LOG.error(e);
			}
        }
        return pid;
    }
    
    /**
     * Returns a parser that has already consumed the histogram, or null if the stream could not be
     * obtained or parsing threw; errors are logged, not rethrown.
     */
    public static synchronized HeapHistogramParser readHeapHistogram() {
        InputStream heapHistoStream = null;
        try {
            heapHistoStream = getHeapHistogramStream();
        } catch (Exception e) {
            LOG.error(e);
        }
        if (heapHistoStream != null) {
            HeapHistogramParser parser = null;
            try {
                // JRockit output gets the "jrockit" format and any other VM the "sun" format; both
                // branches parse with the same argument of 50.
                if (System.getProperty("java.vm.name").toLowerCase().contains("jrockit")) {
                    parser = new HeapHistogramParser(heapHistoStream, "jrockit");
                    parser.parse(50);
                } else {
                    parser = new HeapHistogramParser(heapHistoStream, "sun");
                    parser.parse(50);
                }
                return parser;
            } catch (Exception e) {
                LOG.error(e);
            } finally {
                // The stream is closed before the parser is returned, so parse must read
                // everything it needs first.
                try {
                    heapHistoStream.close();
                } catch (IOException e) {
                    LOG.error(e);
                }
            }
        }
        return null;
    }
}
