/*
 * Collects the advice pointcut annotation from a scanned class that is not an interface, and when
 * the class ends it turns the annotation into a registered aspect definition. visit records the
 * dotted class name and the interface flag. visitAnnotation creates the definition and hands the
 * annotation to AdviceAnnotationVisitor, whose array visitors fill the five match lists here.
 * visitEnd checks that the list lengths agree, pads the modifier and return type lists, builds a
 * composite pointcut and registers it. visitEnd must run after every annotation has been visited.
 */
package org.pelnolor.apm.agent.instrument.aspect.advice;

import java.util.ArrayList;
import java.util.List;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;
import org.pelnolor.apm.agent.config.AgentConfig;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinition;
import org.pelnolor.apm.agent.instrument.aspect.advice.registry.AspectDefinitionRegistry;
import org.pelnolor.apm.agent.instrument.aspect.pointcut.CompositeExpression;
import org.pelnolor.apm.agent.logging.AgentLogger;
import org.pelnolor.apm.agent.logging.LoggerFactory;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.AnnotationVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.ClassVisitor;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Opcodes;
import org.pelnolor.apm.agent.deps.org.objectweb.asm.Type;
import org.pelnolor.apm.agent.instrument.annotation.AdvicePointCut;

public class AdviceClassVisitor extends ClassVisitor {

    private static final AgentLogger LOG = LoggerFactory.getLogger(AdviceClassVisitor.class);

    private static final String ADVICE_POINTCUT_DESC = Type.getDescriptor(AdvicePointCut.class);
    /**
     * Package visible so the annotation visitor can compare enum descriptors against it.
     */
    final static String TYPE_ENUM_DESC = Type.getDescriptor(ApplicationType.class);
    final static String MODIFIER_ENUM_DESC = Type.getDescriptor(AccessLevel.class);


    private String className;
    private boolean isInterface;
     /**
      * Stays null until the annotation is seen, and visitEnd does nothing for classes where it is
      * still null.
      */
     AspectDefinition advice;
     /**
      * Filled by the Match*Visitor classes in element order, so index i of each list describes the
      * i-th pointcut alternative.
      */
     List matchModifiers = new ArrayList();
     List matchReturnTypes = new ArrayList();
     List matchClasses = new ArrayList();
     List matchMethods = new ArrayList();
     List matchParams = new ArrayList();

    public  AdviceClassVisitor(int api, ClassVisitor cv) {
        super(api, cv);
    }

    @Override
    public void visit(final int version, final int access, final String name,
                      final String signature, final String superName, final String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Internal names use slashes, so a/b/C becomes a.b.C, which is also the name given to the
        // definition.
        className = name.replace('/', '.');
        isInterface = (access & Opcodes.ACC_INTERFACE) > 0;
    }

    @Override
    public AnnotationVisitor visitAnnotation(final String desc, boolean visible) {
        AnnotationVisitor av = super.visitAnnotation(desc, visible);

        // Interfaces never become advice, even when they carry the annotation.
        if (!isInterface) {
            if (ADVICE_POINTCUT_DESC.equals(desc)) {
                // A repeated annotation reuses the same definition instead of replacing the
                // earlier values.
                if (advice == null) {
                     advice = new AspectDefinition(className);
                }
                av = new AdviceAnnotationVisitor(this, api, av);
            }
        }

        return av;
    }

    @Override
    public void visitEnd() {
        super.visitEnd();

        if (advice == null) {
            return;
        }

        // The disable attribute is stored through setDisabled. When it is true, the class is
        // dropped without registration.
        if (advice.isDisabled()) {
            if (AgentConfig.isDebugLogEnabled()) {
                LOG.debug("Disable Advice {}", advice.getName());
            }
            return;
        }

        // A list of length one acts as a shared value for every alternative, so only lists longer
        // than one must match each other. For example, three classes with two methods is rejected,
        // while three classes with one method passes.
        if (matchClasses.size() > 1) {
            if (matchMethods.size() > 1) {
                if (matchClasses.size() != matchMethods.size()) {
                    LOG.warn("Ignore to add advice: {}, bad argNums with [matchClasses] and [matchMethods]", className);
                    return;
                }
            }
            if (matchParams.size() > 1) {
                if (matchClasses.size() != matchParams.size()) {
                    LOG.warn("Ignore to add advice: {}, bad argNums with [matchClasses] and [matchParams]", className);
                    return;
                }
            }
        } else {
            if (matchMethods.size() > 1 && matchParams.size() > 1) {
                if (matchMethods.size() != matchParams.size()) {
                    LOG.warn("Ignore to add advice: {}, bad argNums with [matchMethods] and [matchParams]", className);
                    return;
                }
            }
        }

        // The alternative count is the longest of the three lists; for example, 3 classes, 1
        // method and 1 param give 3.
        int argNumForPointcut = matchClasses.size();
        if (matchMethods.size() > argNumForPointcut) {
            argNumForPointcut = matchMethods.size();
        }
        if (matchParams.size()  > argNumForPointcut) {
            argNumForPointcut = matchParams.size();
        }

        // With no modifiers, every alternative gets "*". A single modifier is copied until the
        // list has argNumForPointcut entries, and any other count must equal that number exactly.
        if (matchModifiers.isEmpty()) {
            for (int i = 0; i < argNumForPointcut; i++) {
                matchModifiers.add("*");
            }
        } else {
            if (matchModifiers.size() == 1) {
                for (int i = 1; i < argNumForPointcut; i++) {
                    matchModifiers.add(matchModifiers.get(0));
                }
            } else {
                if (matchModifiers.size() != argNumForPointcut) {
                    LOG.warn("Ignore to add advice: {}, argNums with [matchMethodModifiers] must be {}.", className, argNumForPointcut);
                    return;
                }
            }
        }

        // Return types follow the same pad-or-match rule as the modifiers.
        if (matchReturnTypes.isEmpty()) {
            for (int i = 0; i < argNumForPointcut; i++) {
                matchReturnTypes.add("*");
            }
        } else {
            if (matchReturnTypes.size() == 1) {
                for (int i = 1; i < argNumForPointcut; i++) {
                    matchReturnTypes.add(matchReturnTypes.get(0));
                }
            } else {
                if (matchReturnTypes.size() != argNumForPointcut) {
                    LOG.warn("Ignore to add advice: {}, argNums with [matchReturnTypes] must be {}.", className, argNumForPointcut);
                    return;
                }
            }
        }

        // Index 0 of each list forms the base expression, and the loop below adds the other
        // indices as alternatives.
        advice.setPointcut(new CompositeExpression((String) matchModifiers.get(0), (String) matchReturnTypes.get(0),
                (String) matchClasses.get(0), (String) matchMethods.get(0), (String) matchParams.get(0)));
        String methodModifier;
        String returnType;
        String matchClass;
        String matchMethod;
        String matchParam;
        for (int i = 1; i < argNumForPointcut; i++) {
            // A single-entry list is reused for every index, while every longer list was checked
            // above to hold exactly argNumForPointcut entries, so get(i) stays in range.
            methodModifier = matchModifiers.size() == 1 ? (String) matchModifiers.get(0) : (String) matchModifiers.get(i);
            returnType = matchReturnTypes.size() == 1 ? (String) matchReturnTypes.get(0) : (String) matchReturnTypes.get(i);
            matchClass = matchClasses.size() == 1 ? (String) matchClasses.get(0) : (String) matchClasses.get(i);
            matchMethod = matchMethods.size() == 1 ? (String) matchMethods.get(0) : (String) matchMethods.get(i);
            matchParam = matchParams.size() == 1 ? (String) matchParams.get(0) : (String) matchParams.get(i);
            advice.getPointcut().addAlternative(methodModifier, returnType, matchClass, matchMethod, matchParam);
        }

        // Registration happens only after every check passes, and any earlier return leaves the
        // class unregistered.
        AspectDefinitionRegistry.register(advice);
    }
}
