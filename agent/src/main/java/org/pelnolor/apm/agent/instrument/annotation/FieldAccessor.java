package org.pelnolor.apm.agent.instrument.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an interface as getter or setter of a field of the target class, which is woven in.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface FieldAccessor {

    /**
     * The class to weave into, in slash or dotted form.
     */
    String target();

    String field();
}
