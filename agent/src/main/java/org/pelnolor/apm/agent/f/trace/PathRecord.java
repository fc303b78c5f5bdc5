/*
 * Holds one "->"-joined call path with its measured duration and a copy of a duration rounded to a
 * multiple of the agent's slow-method interval.
 */
package org.pelnolor.apm.agent.f.trace;

import org.pelnolor.apm.agent.config.AgentConfig;

/**
 * Time-carrying objects
 * 
 * 不带自关联
 */
public class PathRecord {
    private String name; // childPath1->childPath2->childPath3
    private long   duration;
    private long   roundedDuration; // 格式化的运行时间

    public PathRecord(String name, long actualDuration, long calculatedDuration){
        this.name = name;
        this.duration = actualDuration;
        
        roundDuration(calculatedDuration);
    }
    
    public String getName() {
        return name;
    }

    public long getDuration() {
        return duration;
    }

    public long getRoundedDuration() {
        return roundedDuration;
    }
    
    // rounds to a multiple of the slow method interval, upwards when the remainder exceeds 0.6 of it
    private void roundDuration(long calculatedDuration) {
    	// For example, with an interval of 100, an input of 265 gives times 2 and rate 0.65, so
    	// the result is 300. An input of 250 gives rate 0.5, so the result is 200. The interval
    	// must not be zero, since it is used as a divisor.
    	long times = calculatedDuration / AgentConfig.getSlowMethodInterval();
    	
    	double rate = (double) (calculatedDuration - times * AgentConfig.getSlowMethodInterval()) / AgentConfig.getSlowMethodInterval();
    	long roundedTimes = rate > 0.6? times + 1 : times;
		roundedDuration = roundedTimes * AgentConfig.getSlowMethodInterval();
    }

}
