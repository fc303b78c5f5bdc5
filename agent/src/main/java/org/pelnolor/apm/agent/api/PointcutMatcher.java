package org.pelnolor.apm.agent.api;

/**
 * Class and method matcher of a pointcut. Class names are dotted.
 */
public interface PointcutMatcher {

    boolean matchesName(String className);

    boolean matchesSignature(MethodSignature signature);
}
