/*
 * Trace-level message that adds span ids, transaction, business, agent and sample-rate fields, a
 * url, and running CPU and GC time totals. The totals start as null and change only through
 * addCpuTime and addGcTime, which add or subtract; the getters report any negative total as -1.
 */
package org.pelnolor.apm.agent.common.context.message;

import org.pelnolor.apm.agent.deps.com.alibaba.fastjson.annotation.JSONField;

public class TraceMessage extends EndPointMessage {
    private long spanId;
    private long parentSpanId;
    private String transactionId;
    private String businessId;
    private String agentId;
    private String sampleRate;
    protected String url;
    private Long cpuTime;
    private Long gcTime;
    private Integer aliveTrace;
    /**
     * Transient, and the annotation on its getter keeps it out of fastjson output.
     */
    private transient String serviceId;


    public TraceMessage(String className, String methodName,
                        String methodDescriptor) {
        super(className, methodName, methodDescriptor);
    }

    public TraceMessage(MessageType type, String className,
                        String methodName, String methodDescriptor) {
        super(type, className, methodName, methodDescriptor);

    }

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public long getParentSpanId() {
        return parentSpanId;
    }

    public void setParentSpanId(long parentSpanId) {
        this.parentSpanId = parentSpanId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    @JSONField(serialize = false)
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getSampleRate() {
        return this.sampleRate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public Long getCpuTime() {
        if (cpuTime == null) {
            return null;
        }
        // A net negative total reads as -1; null means no time was ever added.
        return cpuTime < 0 ? -1 : cpuTime;
    }

    /**
     * The first call sets the total to c or -c, and later calls add or subtract. Example:
     * addCpuTime(10, true) gives 10, addCpuTime(4, false) gives 6, and a further addCpuTime(8,
     * false) gives -2, which getCpuTime reports as -1.
     */
    public void addCpuTime(Long c, boolean isPlus) {
        if (this.cpuTime == null) {
            this.cpuTime = isPlus ? c : -c;
        } else {
            this.cpuTime += isPlus ? c : -c;
        }
    }

    public Long getGcTime() {
        if (gcTime == null) {
            return null;
        }
        // Negative GC totals are clamped to -1 here the same way as for CPU time.
        return gcTime < 0 ? -1 : gcTime;
    }

    /**
     * Same accumulation as addCpuTime, applied to the GC total.
     */
    public void addGcTime(final Long g, boolean isPlus) {
        if (this.gcTime == null) {
            this.gcTime = isPlus ? g : -g;
        } else {
            this.gcTime += isPlus ? g : -g;
        }
    }

    public Integer getAliveTrace() {
        return aliveTrace;
    }

    public void setAliveTrace(Integer aliveTrace) {
        this.aliveTrace = aliveTrace;
    }
}
