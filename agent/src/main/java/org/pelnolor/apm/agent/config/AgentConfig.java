/*
 * Holds the agent's settings as static fields. The static initializer runs apply on an empty map
 * so every field has its default from class load; load then reads the JSON file once, applies it
 * over those defaults, lets the environment and system properties override a few values, and
 * publishes the log settings as system properties. After that the getters only read fields, except
 * getWaitStrategy, which builds a new strategy, and the two volatile runtime values, which their
 * setters change at any time.
 */
package org.pelnolor.apm.agent.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.BlockingWaitStrategy;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.SleepingWaitStrategy;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.WaitStrategy;
import org.pelnolor.apm.agent.deps.com.lmax.disruptor.YieldingWaitStrategy;
import org.pelnolor.apm.agent.hierarchy.AgentConstants;
import org.pelnolor.apm.agent.hierarchy.Serializer;
import org.pelnolor.apm.agent.hierarchy.StreamUtils;
import org.pelnolor.apm.agent.hierarchy.VmUtil;

/**
 * The agent's settings, read once from apm-agent.json in the agent directory. A key missing from
 * the file, or holding a value of the wrong JSON type, keeps the default written in apply. Flag
 * keys are the labels MonitorFlags.describeFlags prints; the other keys are named after their
 * getter. load runs inside the first LoggerFactory.getLogger, so it reports to System.err only.
 */
public final class AgentConfig {

    static final String SETTINGS_FILE = "apm-agent.json";

    /**
     * Package-visible so a test can load another file.
     */
    static boolean loaded = false;

    private static boolean debugLogEnabled;
    private static boolean traceLogEnabled;
    private static boolean cloudMode;
    private static boolean consoleLogEnabled;
    private static boolean fileLogEnabled;

    private static String apmPort;
    private static String controlAddress;
    private static boolean privateDeployment;
    private static int messageHwm;
    private static int messageRow;
    private static int messageColumn;
    private static int messageBuffer;
    private static String waitStrategy;

    private static boolean switchEnabled;
    private static boolean jvmEnabled;
    private static int jvmDelay;
    private static boolean slowMethodEnabled;
    private static int slowMethodInterval;

    private static boolean dbEnabled;
    private static boolean traceEnabled;
    private static boolean endpointEnabled;
    private static boolean customEndpointEnabled;
    private static boolean exceptionPackageEnabled;
    private static boolean threadpoolEnabled;
    private static boolean businessEnabled;
    private static boolean jsEnabled;
    private static boolean logAppendEnabled;

    private static boolean apmEnabled;
    private static int transactionMaxLimit;
    private static int transactionMaxCount;
    private static ApplicationType applicationType;
    private static boolean asyncEnabled;
    private static int idIndex;
    private static String className;
    private static String methodName;
    private static int resultsetMax;
    private static int sqlSelectMax;
    private static int exceptionLimit;
    private static boolean exceptionFilter;
    private static String anaLocation;
    private static String aesKey;
    private static String aesIv;
    private static boolean utf8;
    private static String hostIpUrl;

    /**
     * Runtime state, not settings: the master IP arrives with the first rule reply, and the
     * sampling switch is flipped by request threads and the send loop.
     */
    private static volatile String masterIp;
    /**
     * Unlike masterIp, apply never sets this, so it stays false until setSwitchOn is called.
     */
    private static volatile boolean switchOn = false;

    static {
        // Without this, a getter called before load, or when load never runs, would see Java's
        // zero values, e.g. false for fileLogEnabled, whose default is true.
        apply(new HashMap());
    }

    private AgentConfig() {
    }

    /**
     * Runs once. Parsing initialises Serializer, whose logger calls load again on this thread
     * before the log is set up; that nested call applies the file, and this one then stops.
     */
    public static synchronized void load() {
        // Later calls leave here; synchronized keeps two threads from both passing, and because
        // the lock is reentrant the nested call on the same thread does not block.
        if (loaded) {
            return;
        }
        Map map = null;
        // Any failure other than a missing file, the nested-call failure included, is reported
        // with this text.
        String problem = "is malformed";
        try {
            InputStream in = ConfigSource.open(SETTINGS_FILE);
            // Decoded as UTF-8 whatever the platform encoding is.
            map = Serializer.parseJson(new String(StreamUtils.readBytes(in, true), "UTF-8"));
        } catch (FileNotFoundException e) {
            problem = "is missing (" + e.getMessage() + ")";
        } catch (Throwable t) {
            // In the nested load a parse failure ends in a NullPointerException from Serializer's
            // logger, which is not set yet.
        }
        // Checked again because the parse above may itself have run the nested load.
        if (loaded) {
            return;
        }
        loaded = true;
        // With no usable file, apply gets an empty map and so reproduces the defaults the static
        // initializer already set; the overrides below still run.
        if (map == null) {
            System.err.println("APM agent: " + SETTINGS_FILE + " " + problem + ", defaults are used.");
            map = new HashMap();
        }
        apply(map);

        // Environment and system properties override the file.
        String port = System.getenv(AgentConstants.PORT_ENV_VAR);
        if (port != null && port.trim().length() > 0) {
            apmPort = port.trim();
        }
        // Overrides only when the property is present; Boolean.getBoolean is true only for "true"
        // in any case, so a value of "yes" turns debug logging off.
        if (System.getProperty(AgentConstants.DEBUG_PROPERTY) != null) {
            debugLogEnabled = Boolean.getBoolean(AgentConstants.DEBUG_PROPERTY);
        }

        // Read by hc-apm-log.xml; LoggerFactory removes them once log4j is set up.
        File dir = JarLocator.getAgentDir();
        // With no agent directory the log goes under java.io.tmpdir, e.g. /tmp/logs/apm-agent.log.
        File logFile = new File(dir != null ? dir : new File(System.getProperty("java.io.tmpdir")), "logs/apm-agent.log");
        // Must follow the debug override above, since the default level follows debugLogEnabled; a
        // hc_log_level key in the file wins over both.
        System.setProperty("hc_log_level", string(map, "hc_log_level", debugLogEnabled ? "debug" : "info"));
        // The log-file system property comes first, then the hc_log_name key, then the computed
        // path.
        System.setProperty("hc_log_name", System.getProperty(AgentConstants.LOG_FILE_PROPERTY,
                string(map, "hc_log_name", logFile.getPath())));
        System.setProperty("hc_log_num", string(map, "hc_log_num", "5"));
        System.setProperty("hc_log_size", string(map, "hc_log_size", "10 MB"));
    }

    /**
     * Sets every setting from the map, with the defaults for absent keys.
     */
    private static void apply(Map map) {
        // Every setting is reassigned, so this call fully replaces the values of any earlier one;
        // masterIp is reset here as well, while switchOn is left alone.
        debugLogEnabled = bool(map, "debugLogEnabled", false);
        traceLogEnabled = bool(map, "traceLogEnabled", false);
        cloudMode = bool(map, "cloudMode", false);
        consoleLogEnabled = bool(map, "consoleLogEnabled", false);
        fileLogEnabled = bool(map, "fileLogEnabled", true);

        // No collector address by default: it comes from here or the apm.data.* properties.
        apmPort = string(map, "apmPort", null);
        controlAddress = string(map, "controlAddress", null);
        privateDeployment = bool(map, "privateDeployment", false);
        // Empty rather than null by default; isMasterIpUnknown treats the two alike.
        masterIp = string(map, "masterIp", "");
        messageHwm = number(map, "messageHwm", 1000);
        messageRow = number(map, "messageRow", 4);
        messageColumn = number(map, "messageColumn", 1000);
        messageBuffer = number(map, "messageBuffer", 4096);
        // getWaitStrategy recognises only "sleeping" and "yielding"; any other text, such as
        // "busy", gives blocking.
        waitStrategy = string(map, "waitStrategy", "blocking");

        switchEnabled = bool(map, "switchEnabled", true);
        jvmEnabled = bool(map, "jvmEnabled", true);
        jvmDelay = number(map, "jvmDelay", 1);
        slowMethodEnabled = bool(map, "slowMethodEnabled", true);
        slowMethodInterval = number(map, "slowMethodInterval", 5000);

        // These defaults give the mask 463.
        dbEnabled = bool(map, "db_enable", true);
        traceEnabled = bool(map, "trace_enable", true);
        endpointEnabled = bool(map, "endpoint_enable", true);
        customEndpointEnabled = bool(map, "custom_endpoint_enable", true);
        exceptionPackageEnabled = bool(map, "exception_package_enable", false);
        threadpoolEnabled = bool(map, "threadpool_enable", true);
        // This key is camel case, unlike the neighbouring keys ending in _enable.
        businessEnabled = bool(map, "businessEnabled", true);
        jsEnabled = bool(map, "js_enable", true);
        logAppendEnabled = bool(map, "logappend_enable", false);

        apmEnabled = bool(map, "apmEnabled", true);
        transactionMaxLimit = number(map, "transactionMaxLimit", 32);
        transactionMaxCount = number(map, "transactionMaxCount", 1000);
        // Set before the lookup so an unknown name leaves APM; valueOf is case-sensitive, so "apm"
        // counts as unknown and is reported.
        applicationType = ApplicationType.APM;
        try {
            applicationType = ApplicationType.valueOf(string(map, "applicationType", "APM"));
        } catch (IllegalArgumentException e) {
            System.err.println("APM agent: unknown applicationType, APM is used.");
        }
        asyncEnabled = bool(map, "asyncEnabled", false);
        idIndex = number(map, "idIndex", -1);
        className = string(map, "className", null);
        methodName = string(map, "methodName", null);
        resultsetMax = number(map, "resultsetMax", 100);
        sqlSelectMax = number(map, "sqlSelectMax", 10);
        exceptionLimit = number(map, "exceptionLimit", 10);
        exceptionFilter = bool(map, "exceptionFilter", true);
        anaLocation = string(map, "anaLocation", "");
        aesKey = string(map, "aesKey", null);
        aesIv = string(map, "aesIv", null);
        // Defaults to true only when the file-encoding property is UTF-8 in any case, e.g.
        // "utf-8"; a utf8 key in the file overrides that.
        utf8 = bool(map, "utf8", "UTF-8".equalsIgnoreCase(System.getProperty(AgentConstants.FILE_ENCODING_PROPERTY)));
        hostIpUrl = string(map, "hostIpUrl", null);
    }

    // ConfigValues casts: a value of the wrong JSON type throws, and then the default is kept.
    private static boolean bool(Map map, String key, boolean def) {
        try {
            // Failures go to System.err because the agent log is not set up while settings load.
            return ConfigValues.getBoolean(map, key, def);
        } catch (RuntimeException e) {
            System.err.println("APM agent: " + key + " is not a boolean, " + def + " is used.");
            return def;
        }
    }

    private static int number(Map map, String key, int def) {
        try {
            // A value of the wrong type returns the default and prints one line naming the key.
            return ConfigValues.getInt(map, key, def);
        } catch (RuntimeException e) {
            System.err.println("APM agent: " + key + " is not a number, " + def + " is used.");
            return def;
        }
    }

    // An empty text counts as absent.
    private static String string(Map map, String key, String def) {
        String value = ConfigValues.getString(map, key, def);
        return value == null || value.length() == 0 ? def : value;
    }

    public static boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    public static boolean isTraceLogEnabled() {
        return traceLogEnabled;
    }

    public static boolean isCloudMode() {
        return cloudMode;
    }

    public static boolean isConsoleLogEnabled() {
        return consoleLogEnabled;
    }

    public static boolean isFileLogEnabled() {
        return fileLogEnabled;
    }

    /**
     * A ZeroMQ endpoint such as "tcp://host:port", not a port.
     */
    public static String getApmPort() {
        return apmPort;
    }

    public static String getControlAddress() {
        return controlAddress;
    }

    public static boolean isPrivateDeployment() {
        return privateDeployment;
    }

    public static String getMasterIp() {
        return masterIp;
    }

    /**
     * A volatile write, seen by other threads on their next read; there is no comparison, so the
     * last writer wins.
     */
    public static void setMasterIp(String ip) {
        masterIp = ip;
    }

    public static boolean isMasterIpUnknown() {
        // True for null or empty text, so the default "" counts as unknown until a reply sets the
        // IP.
        return masterIp == null || masterIp.length() == 0;
    }

    public static int getMessageHwm() {
        return messageHwm;
    }

    public static int getMessageRow() {
        return messageRow;
    }

    public static int getMessageColumn() {
        return messageColumn;
    }

    public static int getMessageBuffer() {
        return messageBuffer;
    }

    /**
     * "sleeping", "yielding", else blocking.
     */
    public static WaitStrategy getWaitStrategy() {
        // Builds a new instance on each call; the match is case-sensitive, so "Sleeping" falls
        // through to blocking.
        if ("sleeping".equals(waitStrategy)) {
            return new SleepingWaitStrategy();
        }
        if ("yielding".equals(waitStrategy)) {
            return new YieldingWaitStrategy();
        }
        return new BlockingWaitStrategy();
    }

    public static boolean isSwitchOn() {
        return switchOn;
    }

    public static void setSwitchOn(boolean on) {
        // No check or ordering between writers: concurrent callers race and the last write stands.
        switchOn = on;
    }

    public static boolean isSwitchEnabled() {
        // The configured permission, separate from the runtime switchOn state above.
        return switchEnabled;
    }

    public static boolean isJvmEnabled() {
        return jvmEnabled;
    }

    public static int getJvmDelay() {
        return jvmDelay;
    }

    public static boolean isSlowMethodEnabled() {
        return slowMethodEnabled;
    }

    public static int getSlowMethodInterval() {
        return slowMethodInterval;
    }

    public static boolean isDbEnabled() {
        return dbEnabled;
    }

    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    public static boolean isEndpointEnabled() {
        return endpointEnabled;
    }

    public static boolean isCustomEndpointEnabled() {
        return customEndpointEnabled;
    }

    public static boolean isExceptionPackageEnabled() {
        return exceptionPackageEnabled;
    }

    public static boolean isThreadpoolEnabled() {
        return threadpoolEnabled;
    }

    public static boolean isBusinessEnabled() {
        return businessEnabled;
    }

    public static boolean isJsEnabled() {
        return jsEnabled;
    }

    public static boolean isLogAppendEnabled() {
        return logAppendEnabled;
    }

    public static boolean isApmEnabled() {
        return apmEnabled;
    }

    public static int getTransactionMaxLimit() {
        return transactionMaxLimit;
    }

    public static int getTransactionMaxCount() {
        return transactionMaxCount;
    }

    public static ApplicationType getApplicationType() {
        return applicationType;
    }

    public static boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    public static int getIdIndex() {
        return idIndex;
    }

    public static String getClassName() {
        return className;
    }

    public static String getMethodName() {
        return methodName;
    }

    public static int getResultsetMax() {
        return resultsetMax;
    }

    public static int getSqlSelectMax() {
        return sqlSelectMax;
    }

    public static int getExceptionLimit() {
        return exceptionLimit;
    }

    public static boolean isExceptionFilter() {
        return exceptionFilter;
    }

    public static boolean isJ9() {
        // True on any VM that VmUtil does not report as HotSpot, not only on J9.
        return !VmUtil.isHotSpot();
    }

    public static String getAnaLocation() {
        return anaLocation;
    }

    public static String getAesKey() {
        return aesKey;
    }

    public static String getAesIv() {
        // Null unless the file gives a non-empty value, as is aesKey.
        return aesIv;
    }

    public static boolean isUtf8() {
        return utf8;
    }

    public static String getHostIpUrl() {
        // Null unless the file gives a non-empty value, since string falls back to its null
        // default.
        return hostIpUrl;
    }
}
