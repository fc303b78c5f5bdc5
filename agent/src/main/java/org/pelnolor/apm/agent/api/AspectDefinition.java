package org.pelnolor.apm.agent.api;

import org.pelnolor.apm.agent.exception.AgentRuntimeException;
import org.pelnolor.apm.agent.instrument.aspect.advice.AspectEntry;

/**
 * A loadable binding from a pointcut to an advice class.
 */
public interface AspectDefinition {

    ClassRule getRule();

    AspectEntry loadAspect(ClassLoader loader) throws AgentRuntimeException;

    String getClassName();
}
