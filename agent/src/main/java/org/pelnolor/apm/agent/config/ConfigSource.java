package org.pelnolor.apm.agent.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files in the agent directory, the one holding the agent jar: the settings and offline-aop.xml
 * are read from there, and the last customer pointcut and switches are written there.
 */
public class ConfigSource {

    static final String POINTCUT_BACKUP_FILE = "customer-aop.xml";
    static final String SWITCHES_FILE = "switches.txt";

    /**
     * Never returns null: a missing directory or file throws.
     */
    public static InputStream open(String name) throws FileNotFoundException {
        return new FileInputStream(file(name));
    }

    /**
     * Keeps the customer pointcut XML last applied; overwritten on each call.
     */
    public static void backupCustomerPointCut(String xml) throws IOException {
        write(POINTCUT_BACKUP_FILE, xml);
    }

    public static void storeSwitches(int switches) throws IOException {
        write(SWITCHES_FILE, String.valueOf(switches));
    }

    private static void write(String name, String text) throws IOException {
        OutputStream out = new FileOutputStream(file(name));
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static File file(String name) throws FileNotFoundException {
        File dir = JarLocator.getAgentDir();
        if (dir == null) {
            throw new FileNotFoundException("No agent directory for " + name);
        }
        return new File(dir, name);
    }
}
