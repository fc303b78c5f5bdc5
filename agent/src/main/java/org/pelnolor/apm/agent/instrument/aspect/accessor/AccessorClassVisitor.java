/*
 * Forwards every class event to the next visitor unchanged while collecting an accessor
 * definition. For an interface annotated with FieldAccessor, AccessorAnnotationVisitor builds the
 * Accessor when the annotation ends. Each method visited after that is added to it as an
 * AccessorMethod, and visitEnd registers the Accessor in AccessorCache. ASM reports class
 * annotations before methods, so every method of such an interface is recorded. Classes without
 * the annotation leave accessor null and register nothing.
 */
package org.pelnolor.apm.agent.instrument.aspect.accessor;

import org.pelnolor.apm.agent.deps.org.objectweb.asm.AnnotationVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.MethodVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.instrument.annotation.FieldAccessor;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;

public class AccessorClassVisitor extends ClassVisitor {

    private static final AgentLogger LOG= LoggerFactory.getLogger(AccessorClassVisitor.class);
    private static final String FIELD_ACCESSOR_DESC = Type.getDescriptor(FieldAccessor.class);
    String interfaceName;
    private boolean isInterface;
    /**
     * Stays null until a FieldAccessor annotation on an interface has ended; methods are recorded
     * only while it is set.
     */
    Accessor accessor;

    public AccessorClassVisitor(int api, ClassVisitor cv) {
        super(api, cv);
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // ASM supplies the internal name with slashes, e.g. "a/b/C"; this becomes the accessor's
        // interface name.
        this.interfaceName = name;
        this.isInterface = (access & Opcodes.ACC_INTERFACE) != 0;
    }

    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        AnnotationVisitor av = super.visitAnnotation(desc, visible);
        // Only interfaces qualify; the same annotation on a class is passed through without being
        // read.
        if (this.isInterface && FIELD_ACCESSOR_DESC.equals(desc)) {
            av = new AccessorAnnotationVisitor(this, api, av);
        }
        return av;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        if (this.accessor != null) {
            // getClassName gives Java names such as "java.lang.String" or "int[]", while the
            // descriptor stored alongside has the form "Ljava/lang/String;".
            String returnType = Type.getReturnType(desc).getClassName();
            Type[] argumentTypes = Type.getArgumentTypes(desc);
            String[] paramsTypes = new String[argumentTypes.length];
            for (int i = 0; i < argumentTypes.length; i++) {
                paramsTypes[i] = argumentTypes[i].getClassName();
            }
            this.accessor.addMethod(new AccessorMethod(name, paramsTypes, returnType, Type.getReturnType(desc).getDescriptor()));
            LOG.info("Find "+name+" in accessor: "+accessor.getInterfaceName()+"##"+accessor.getFieldName()+"@@@@"+accessor.getTarget());
        }
        return mv;
    }

    public void visitEnd() {
        super.visitEnd();
        if (this.accessor != null) {
            AccessorCache.register(this.accessor);
        }
    }
}
