/*
 * Plain holder for one accessor interface method as AccessorClassVisitor records it; the parameter
 * array is kept as passed in.
 */
package org.pelnolor.apm.agent.instrument.aspect.accessor;

public class AccessorMethod {

    private String name;
    private String[] parameterTypes;
    private String returnType;
    /**
     * Descriptor of the return type only, e.g. "I" for int, not of the whole method.
     */
    private String descriptor;

    public AccessorMethod(String name, String[] parameterTypes, String returnType, String descriptor) {
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public String[] getParameterTypes() {
        return parameterTypes;
    }

    public String getReturnType() {
        return returnType;
    }
    public String getDescriptor() {
        return descriptor;
    }
}
