/*
 * Position of one span in a trace: parent link, id, sequence, name, type, timing and whether it is
 * root.
 */
package org.pelnolor.apm.agent.common.trace;

/**
 * 
 * TraceInfo
 * @Description: trace链路追踪中获取链路信息的接口
 */
public interface TraceInfo {

	TraceInfo getParent();

    long getId();

    String getName();

    String getType();

	long getStartTime();

	long getEndTime();

    long getSequence();

    boolean isRoot();

}
