package org.pelnolor.apm.agent.instrument.aspect.accessor;

import java.util.ArrayList;
import java.util.List;

/**
 * One FieldAccessor interface: the class it is woven into (internal name), the interface itself
 * and the field it exposes, with the interface's methods in declaration order.
 */
public class Accessor {

    private String target;
    private String interfaceName;
    /**
     * Null or empty means the weaver adds a new field.
     */
    private String fieldName;
    private List<AccessorMethod> methods = new ArrayList<AccessorMethod>();

    public Accessor(String target, String interfaceName, String field) {
        this.target = target;
        this.interfaceName = interfaceName;
        this.fieldName = field;
    }

    /**
     * Key of AccessorCache, in slash form.
     */
    public String getTarget() {
        return target;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addMethod(AccessorMethod method) {
        methods.add(method);
    }

    public List<AccessorMethod> getMethods() {
        return methods;
    }
}
