package org.pelnolor.apm.agent.zeromqmessage.dc.client;

/**
 * Data type names
 */
public final class DataTypeNames {
    /**
     * The constants are reachable only through the getters below. Changing a string changes what
     * every caller receives as that type name.
     */
    private static final String JAVA_TRACE_DATA = "JavaTraceData";
    private static final String JAVA_STACK_TRACE_DATA = "JavaStackTraceData";
    private static final String JAVA_MANAGEMENT_DATA = "JavaManagementData";
    private static final String LOG_MESSAGE_DATA = "LogMessageData";
    /**
     * Unlike the other names, this one has no "Data" suffix. getJvmPropertiesType returns it
     * unchanged.
     */
    private static final String JVM_PROPERTIES = "JvmProperties";
    private static final String URL_RECORD_DATA = "UrlRecordData";

    /**
     * Trace data type name
     * 
     * @return java trace data type name
     */
    public static final String getTraceDataType() {
        // Each getter returns its constant unchanged. Two getters never share a value.
        return JAVA_TRACE_DATA;
    }

    /**
     * Stack trace data type name
     * 
     * @return java stack trace data type name
     */
    public static final String getStackTraceDataType() {
        return JAVA_STACK_TRACE_DATA;
    }

    /**
     * Management data type name
     * 
     * @return java management data type name
     */
    public static final String getManagementDataType() {
        return JAVA_MANAGEMENT_DATA;
    }

    /**
     * Log message data type name
     * 
     * @return log message data type
     */
    public static final String getLogMessageDataType() {
        return LOG_MESSAGE_DATA;
    }

    /**
     * URL record data type
     * 
     * @return url record data type
     */
    public static final String getUrlRecordDataType() {
        return URL_RECORD_DATA;
    }

    /**
     * Jvm properties data type
     * 
     * @return jvm properties data type
     */
    public static final String getJvmPropertiesType() {
        return JVM_PROPERTIES;
    }
}
