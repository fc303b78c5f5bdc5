/*
 * Adds accessor methods to a class being transformed, working on its ASM tree form. For each
 * accessor the cache holds for the class, weave either binds to a named field or adds a new
 * private field. The field is found in the class itself or read from its superclasses through the
 * class loader. It then adds the accessor interface plus a public getter and/or setter over that
 * field. Each accessor is checked before the class is changed, and a rejected one is logged and
 * skipped while the rest go on. Last, the class is marked with the InstrumentedClass annotation
 * and written out through a visitor that inlines JSR/RET subroutines.
 */
package org.pelnolor.apm.agent.instrument.aspect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassReader;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassWriter;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.AnnotationNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.ClassNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.FieldInsnNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.FieldNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.InsnList;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.InsnNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.MethodNode;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.tree.VarInsnNode;
import org.pelnolor.apm.agent.exception.AgentException;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.instrument.annotation.InstrumentedClass;
import org.pelnolor.apm.agent.instrument.aspect.accessor.Accessor;
import org.pelnolor.apm.agent.instrument.aspect.accessor.AccessorCache;
import org.pelnolor.apm.agent.instrument.aspect.accessor.AccessorMethod;

public class AccessorWeaver {

    private static final AgentLogger log = LoggerFactory.getLogger(AccessorWeaver.class);

    public byte[] weave(ClassLoader loader, ClassNode classNode, ClassWriter classWriter) {

        List<Accessor> accessorList = AccessorCache.getAccessors(classNode.name);

        for (Accessor accessor : accessorList) {
            // An accessor with a null or empty field name gets a new field of its own; one naming
            // a field binds to that existing field.
            if (accessor.getFieldName() == null || "".equals(accessor.getFieldName())) {
                addFieldAccessor(classNode, accessor);
            } else {
                addAccessor(loader, classNode, accessor);
            }
        }

        addInstrumentedAnnotation(classNode);

        // The tree is emitted only here, after every accessor and the annotation have been added,
        // so the returned bytes hold all the changes made above.
        classNode.accept(new JsrInliningVisitor(this, Opcodes.ASM9, classWriter));

        return classWriter.toByteArray();

    }

    /**
     * This method is responsible for weaving a proxy getField and setField For a original
     * Class in the target Application. The getField and setField added to the original
     * Class can be retrieved by visiting the method with getField and setField names
     *
     * @param loader       the classloader
     * @param classNode    the classNode of the original Class
     * @param acc the accessorInterface
     */
    private void addAccessor(ClassLoader loader, ClassNode classNode, Accessor acc) {
        try {
            List<AccessorMethod> methodList = acc.getMethods();
            // Only one or two methods are accepted; any other count becomes an AgentException,
            // which the catch below logs before skipping this accessor.
            if (methodList == null || methodList.isEmpty() || methodList.size() > 2) {
                throw new AgentException("Accessor interface must have one or both get/set method.");
            }
            AccessorMethod curMth, getMth, setMth;
            getMth = null;
            setMth = null;
            // Roles are picked by arity. If the first method takes no arguments it is the getter
            // and any second one is the setter; otherwise the first is the setter and any second
            // is the getter. E.g. [setName(String), getName()] gives setMth=setName and
            // getMth=getName, while a lone setName(String) gives only a setter.
            curMth = methodList.get(0);
            if (curMth.getParameterTypes().length == 0) {
                getMth = curMth;
                if (methodList.size() == 2) {
                    setMth = methodList.get(1);
                }
            } else {
                setMth = curMth;
                if (methodList.size() == 2) {
                    getMth = methodList.get(1);
                }
            }
            //find getField
            FieldNode fieldNode = findField(loader, classNode, acc.getFieldName());

            if (fieldNode == null) {
                throw new AgentException("Field " + acc.getFieldName() + " is not found");
            }

            // Type.getClassName yields Java-source names such as "int", "java.lang.String" or
            // "int[]", so the accessor's types must be written the same way for the equality
            // checks below to pass.
            String fieldClassName = Type.getType(fieldNode.desc).getClassName();
            //check method
            String type;
            if (getMth != null) {
                String[] params = getMth.getParameterTypes();
                type = getMth.getReturnType();
                if ("void".equals(type) || "java.lang.Void".equals(type)) {
                    throw new AgentException("Return type of method " + getMth.getName() + " must be no-void");
                }
                if (!fieldClassName.equals(type)) {
                    throw new AgentException("The return type of " + getMth.getName() + " is different from the type of field");
                }
                if (params.length != 0) {
                    throw new AgentException("Method " + getMth.getName() + " must have no-args");
                }
            }
            if (setMth != null) {
                String[] param = setMth.getParameterTypes();
                type = setMth.getReturnType();
                if (param.length != 1) {
                    throw new AgentException("Method " + setMth.getName() + " must have one arg");
                }
                if (!param[0].equals(fieldClassName)) {
                    throw new AgentException("The return type of " + setMth.getName() + " is different from the type of field");
                }
                if (!"void".equals(type) && !"java.lang.Void".equals(type)) {
                    throw new AgentException("Return type of method " + setMth.getName() + " must be void");
                }
            }

            // A set ACC_STATIC bit makes the accessors use GETSTATIC/PUTSTATIC, but the generated
            // methods themselves stay instance methods.
            boolean isStatic = (fieldNode.access & Opcodes.ACC_STATIC) > 0;
            //add accessor
            addInterface(classNode, acc.getInterfaceName());
            if (getMth != null) {
                // The field owner written into the instruction is this class even when the field
                // was found in a superclass; JVM field resolution searches superclasses.
                addGetter(classNode, getMth.getName(), fieldNode.name, fieldNode.desc, isStatic);
            }
            if (setMth != null) {
                addSetter(classNode, setMth.getName(), fieldNode.name, fieldNode.desc, isStatic);
            }

            log.info("Weave {} add accessor {} success", classNode.name, acc.getInterfaceName());
        } catch (AgentException ex) {
            log.warn("Ignore to add accessor {}. Reason: {}", acc.getInterfaceName(), ex.getDetailMessage());
        } catch (Exception e) {
            log.error("Failed to add accessor " + acc.getInterfaceName(), e);
        }
    }


    /**
     * This method is responsible for weaving a proxy getField and setField For a original
     * Class in the target Application. The getField and setField are added to the original Class,
     * and can be retrieved by visiting the method with getField and setField names
     *
     * @param classNode    the classNode of the original Class
     * @param acc the accessorInterface
     */
    private void addFieldAccessor(ClassNode classNode, Accessor acc) {
        try {
            List<AccessorMethod> methodList = acc.getMethods();
            // Exactly two methods are required here: the getter's return type names the new
            // field's type, and the setter must take that same type.
            if (methodList == null || methodList.size() != 2) {
                throw new AgentException("Accessor interface must have two methods.");
            }
            AccessorMethod getMth, setMth, curMth;
            // Roles are chosen by the same arity rule as in addAccessor: a first method with no
            // parameters is the getter.
            curMth = methodList.get(0);
            if (curMth.getParameterTypes().length == 0) {
                getMth = curMth;
                setMth = methodList.get(1);
            } else {
                getMth = methodList.get(1);
                setMth = curMth;
            }
            String param, type;
            type = getMth.getReturnType();
            if ("void".equals(type) || "java.lang.Void".equals(type)) {
                throw new AgentException("interface must declare an getter and setter.");
            }
            String[] paramArr = setMth.getParameterTypes();
            if (paramArr.length != 1) {
                throw new AgentException("interface must declare an getter and setter.");
            }
            param = paramArr[0];
            if (!param.equals(type)) {
                throw new AgentException("The return type of getter is different to the parameter type of setter");
            }
            if (!"void".equals(setMth.getReturnType())) {
                throw new AgentException("Setter must have void return type");
            }
            //add accessor
            FieldNode fieldNode = addField(classNode, type, getMth.getDescriptor());
            addInterface(classNode, acc.getInterfaceName());
            addGetter(classNode, getMth.getName(), fieldNode.name, fieldNode.desc, false);
            addSetter(classNode, setMth.getName(), fieldNode.name, fieldNode.desc, false);

            log.info("Weave " + classNode.name + " add fieldAccessor " + acc.getInterfaceName() + " success");
        } catch (AgentException cce) {
            log.warn("Ignore to add fieldAccessor {}. Reason:{}", acc.getInterfaceName(), cce.getDetailMessage());
        } catch (Exception e) {
            log.error("Failed to add fieldAccessor " + acc.getInterfaceName(), e);
        }
    }

    private FieldNode addField(ClassNode classNode, String className, String desc) {
        FieldNode fieldNode = null;
        String name;
        // The name is "_hc_" plus the simple type name after the last dot, with '$', '[' and ']'
        // turned into '_'. E.g. "java.util.Map$Entry" gives "_hc_Map_Entry".
        if (className.indexOf(".") == -1) {
            name = "_hc_" + className.replace('$', '_').replace('[', '_').replace(']', '_');
        } else {
            name = "_hc_" + className.substring(className.lastIndexOf(".") + 1).
                    replace('$', '_').replace('[', '_').replace(']', '_');
        }
        // A name already taken, e.g. by another accessor of the same type, gets a number:
        // "_hc_int__2".
        String base = name;
        // Numbering starts at 2, so the first clash gives base + "2". With a null loader,
        // findField reads any superclasses through the system class loader.
        for (int i = 2; findField(null, classNode, name) != null; i++) {
            name = base + i;
        }
        fieldNode = new FieldNode(Opcodes.ACC_PRIVATE, name, desc, null, null);
        if (classNode.fields == null) {
            classNode.fields = new ArrayList<FieldNode>();
        }
        classNode.fields.add(fieldNode);
        return fieldNode;
    }

    /**
     * Add a getField to handle get() calls on the original Class
     */
    private void addGetter(ClassNode classNode, String methodName, String fieldName, String desc, boolean isStatic) {
        // For a long field, desc "J" yields "()J" and getOpcode(IRETURN) below yields LRETURN; an
        // object or array desc yields ARETURN.
        String methodDesc = "()" + desc;
        MethodNode methodNode = new MethodNode(Opcodes.ACC_PUBLIC, methodName, methodDesc, null, null);
        if (methodNode.instructions == null) {
            methodNode.instructions = new InsnList();
        }
        InsnList methodInsns = methodNode.instructions;
        // An instance field needs the receiver from slot 0 on the stack before GETFIELD; a static
        // field needs nothing pushed.
        if (isStatic) {
            methodInsns.add(new FieldInsnNode(Opcodes.GETSTATIC, classNode.name, fieldName, desc));
        } else {
            methodInsns.add(new VarInsnNode(Opcodes.ALOAD, 0));
            methodInsns.add(new FieldInsnNode(Opcodes.GETFIELD, classNode.name, fieldName, desc));
        }
        Type type = Type.getType(desc);
        methodInsns.add(new InsnNode(type.getOpcode(Opcodes.IRETURN)));

        // The method list is created on demand so that a ClassNode built without methods can still
        // take the new accessor.
        if (classNode.methods == null) {
            classNode.methods = new ArrayList<MethodNode>();
        }
        classNode.methods.add(methodNode);
    }

    /**
     * Add a setField to handle set() calls on the original Class
     */
    private void addSetter(ClassNode classNode, String methodName, String fieldName, String desc, boolean isStatic) {
        String methodDesc = "(" + desc + ")V";
        MethodNode methodNode = new MethodNode(Opcodes.ACC_PUBLIC, methodName, methodDesc, null, null);
        if (methodNode.instructions == null) {
            methodNode.instructions = new InsnList();
        }
        InsnList methodInsns = methodNode.instructions;
        // The setter is an instance method, so its argument sits in slot 1 whether the field is
        // static or not. For a static field the receiver is simply not pushed.
        if (!isStatic) {
            methodInsns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        Type type = Type.getType(desc);
        // getOpcode maps ILOAD to the load for the field type, e.g. "D" gives DLOAD and
        // "Ljava/lang/String;" gives ALOAD.
        methodInsns.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), 1));
        methodInsns.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, classNode.name, fieldName, desc));
        methodInsns.add(new InsnNode(Opcodes.RETURN));
        if (classNode.methods == null) {
            classNode.methods = new ArrayList<MethodNode>();
        }
        classNode.methods.add(methodNode);
    }

    /**
     * Add the accessor interface to the original Class
     */
    private void addInterface(ClassNode classNode, String interfaceName) {
        if (classNode.interfaces == null) {
            classNode.interfaces = new ArrayList<String>();
        }
        // ClassNode holds internal names, so "com.example.Foo" is stored as "com/example/Foo".
        classNode.interfaces.add(interfaceName.replace('.', '/'));
    }

    private FieldNode findField(ClassLoader loader, ClassNode classNode, String fieldName) {
        List<FieldNode> fields = classNode.fields;
        // A class with no field list counts as lacking the field, and its superclasses are then
        // not searched.
        if (fields == null || fieldName == null) {
            return null;
        }
        for (FieldNode field : fields) {
            if (fieldName.equals(field.name)) {
                return field;
            }
        }
        // Recurses into each readable superclass in turn, so the match nearest the class wins; an
        // unreadable superclass ends the search with null.
        if (classNode.superName != null) {
            ClassNode superNode = readClassNode(loader, classNode.superName);
            if (superNode != null) {
                FieldNode field = findField(loader, superNode, fieldName);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private ClassNode readClassNode(ClassLoader loader, String className) {
        InputStream is = null;
        try {
            if (loader == null) {
                loader = ClassLoader.getSystemClassLoader();
            }
            // className is an internal name, so "java/lang/Object" resolves the resource
            // "java/lang/Object.class".
            URL resource = loader.getResource(className + ".class");
            if (resource != null) {
                is = resource.openStream();
                ClassReader classReader = new ClassReader(is);
                ClassNode classNode = new ClassNode();
                classReader.accept(classNode, 0);
                return classNode;
            }
            log.error("Unable to get the resource stream for class " + className);
            return null;
        } catch (IOException e) {
            // A read error returns null without logging, which findField treats as the field not
            // being found in that superclass.
            return null;
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored so that
            // it cannot replace the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void addInstrumentedAnnotation(ClassNode classNode) {
        if (classNode.visibleAnnotations == null) {
            classNode.visibleAnnotations = new ArrayList<AnnotationNode>();
        }
        // The annotation is added to the runtime-visible list, so reflection on the loaded class
        // can see it.
        classNode.visibleAnnotations.add(new AnnotationNode(Opcodes.ASM9, Type.getDescriptor(InstrumentedClass.class)));
    }

}
