/*
 * Header names used to pass trace context on outgoing HTTP requests; HttpUrlConnectionInterceptor
 * sets each of them except flagsHeader.
 */
package org.pelnolor.apm.agent.common.trace.headers;

/**
 * @desc 链路关系传递http header定义
 */
public interface TraceHeaders {

    public final static String transactionIdHeader = "APM-TransactionID";   //上下游服务流水号
    public final static String spanIdHeader = "APM-SpanID";                 //当前程序的Agent流水号
    public final static String parentSpanIdHeader = "APM-pSpanID";    //上游生成的Agent流水号
    public final static String agentIdHeader = "APM-AgentID";
    /**
     * The sampled header carries the sampler's header name, and this rate header carries its
     * header value.
     */
    public final static String sampledHeader = "APM-Sampled";
    public final static String sampledRateHeader = "APM-Sampled-Rate";
    public final static String flagsHeader = "APM-Flags";

}
