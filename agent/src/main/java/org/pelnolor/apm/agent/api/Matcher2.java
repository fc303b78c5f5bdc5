package org.pelnolor.apm.agent.api;

/**
 * Class and method matcher of a pointcut. Class names are dotted.
 */
public interface Matcher2 {

    boolean matchesName(String className);

    boolean matchesSignature(MethodSignature signature);
}
