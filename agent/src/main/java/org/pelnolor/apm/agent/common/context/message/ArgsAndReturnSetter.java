/*
 * Contract for handing over call arguments and a return value as strings.
 */
package org.pelnolor.apm.agent.common.context.message;

public interface ArgsAndReturnSetter{
    void setArgs(String[] args);
    void setReturnObject(String returnObject);

}
