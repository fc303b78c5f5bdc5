package org.pelnolor.apm.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pelnolor.apm.agent.dc.ZeromqRuleMessage;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSON;
import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.JSONObject;
import org.pelnolor.apm.collector.CollectorStandIn;

/**
 * Runs a program in a child JVM with the packaged agent jar attached, its settings and offline-aop.xml
 * in a fresh agent directory, and the collector stand-in receiving in this JVM.
 */
public class AgentRun {

    public final File dir;
    private final List<String> jvmArgs = new ArrayList<String>();
    private ZeromqRuleMessage rule = new ZeromqRuleMessage();
    private String switches = "0";
    private boolean collector = true;
    private final List<String> without = new ArrayList<String>();

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    public CollectorStandIn standIn;
    public String output;
    public int exitCode;

    /**
     * settings: a JSON object whose keys replace those of the default apm-agent.json; offlineAop: null keeps the default.
     */
    public AgentRun(String settings, String offlineAop) throws IOException {
        dir = Files.createTempDirectory("apm-agent").toFile();
        Files.copy(new File(System.getProperty("agent.jar")).toPath(), new File(dir, "apm-agent.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File dist = new File(System.getProperty("agent.dist"));
        JSONObject json = JSON.parseObject(read(new File(dist, "apm-agent.json")));
        json.putAll(JSON.parseObject(settings == null ? "{}" : settings));
        write("apm-agent.json", json.toJSONString());
        write("offline-aop.xml", offlineAop != null ? offlineAop : read(new File(dist, "offline-aop.xml")));
    }

    public AgentRun rule(ZeromqRuleMessage rule) {
        this.rule = rule;
        return this;
    }

    public AgentRun switches(String switches) {
        this.switches = switches;
        return this;
    }

    public AgentRun withoutCollector() {
        collector = false;
        return this;
    }

    /**
     * Leaves out of the program's class path the entries whose path contains the given text.
     */
    public AgentRun without(String pathPart) {
        without.add(pathPart);
        return this;
    }

    public AgentRun jvmArg(String arg) {
        jvmArgs.add(arg);
        return this;
    }

    public void write(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs mainClass to its end (at most two minutes) and keeps the collector open a little longer.
     */
    public AgentRun run(String mainClass, String... args) throws Exception {
        int data = freePort();
        int control = freePort();
        if (collector) {
            standIn = new CollectorStandIn("127.0.0.1:" + data, "127.0.0.1:" + control, rule, switches, null);
            standIn.start();
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-javaagent:" + new File(dir, "apm-agent.jar").getPath());
        cmd.add("-Dapm.data.process.central=tcp://127.0.0.1:" + data);
        cmd.add("-Dapm.data.control.central=tcp://127.0.0.1:" + control);
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        String path = programClassPath();
        for (String part : without) {
            path = path.replaceAll("[^" + File.pathSeparator + "]*" + part + "[^" + File.pathSeparator + "]*"
                    + File.pathSeparator + "?", "");
        }
        cmd.add(path);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        exitCode = process.exitValue();
        output = bytes.toString("UTF-8");
        if (collector) {
            Thread.sleep(500);
            standIn.stop();
        }
        return this;
    }

    /**
     * What the program has printed so far, also while it runs.
     */
    public String outputSoFar() throws IOException {
        return bytes.toString("UTF-8");
    }

    /**
     * The collector lines that start with the given data type.
     */
    public List<String> lines(String dataType) {
        List<String> found = new ArrayList<String>();
        for (String line : standIn.getLines()) {
            if (line.startsWith(dataType + " ")) {
                found.add(line.substring(dataType.length() + 1));
            }
        }
        return found;
    }

    /**
     * This JVM's class path without the agent and the collector stand-in: the program's own classes and libraries.
     */
    private static String programClassPath() {
        StringBuilder path = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("apm-agent-0") || entry.contains("agent-deps") || entry.contains("collector-stub")
                    || entry.replace('\\', '/').contains("/agent/target/") || entry.contains("/stubs/collector/")) {
                continue;
            }
            path.append(path.length() == 0 ? "" : File.pathSeparator).append(entry);
        }
        return path.toString();
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
