package org.pelnolor.apm.agent.instrument.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.pelnolor.apm.agent.api.AccessLevel;
import org.pelnolor.apm.agent.api.ApplicationType;

/**
 * Pointcut of an advice class, read with ASM by AdviceClassVisitor. Lists of length 0 or 1 are
 * spread over all alternatives; longer lists must have equal length.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface AdvicePointCut {

    AccessLevel[] matchModifiers() default {};

    String[] matchReturnTypes() default {};

    String[] matchClasses();

    String[] matchMethods();

    /**
     * Each entry is written with its parentheses, e.g. "(java.lang.String,..)".
     */
    String[] matchParams();

    boolean nest() default false;

    ApplicationType type() default ApplicationType.ALL;

    String scope() default "";

    /**
     * When true, the class is dropped without registration.
     */
    boolean disable() default false;
}
