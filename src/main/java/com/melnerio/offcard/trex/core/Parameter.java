package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for test parameter fields.
 * 
 * <p>The attributes define the sources of the values assigned to the annotated field.</p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

    /**
     * The values getting assigned to the parameter.
     * 
     * @return the values, or an empty string if none.
     */
    String values() default "";

    /**
     * The start value for loop generation.
     * 
     * @return the start value, or an empty string if none.
     * 
     * @see #loopEnd()
     * @see #loopStep()
     */
    String loopStart() default "";

    /**
     * The end value for loop generation.
     * 
     * @return the end value, or an empty string if none.
     * 
     * @see #loopStart()
     * @see #loopStep()
     */
    String loopEnd() default "";

    /**
     * The loop increment value for loop generation.
     * 
     * @return the increment value, or an empty string if none.
     * 
     * @see #loopStart()
     * @see #loopEnd()
     */
    String loopStep() default "";

    /**
     * A selector for parameter values from the current configuration.
     * 
     * @return a "path" to a configuration entry, or an empty string if none.
     */
    String fromConfiguration() default "";

    /**
     * A class to provide parameter values.
     * 
     * @return the providing class, or {@code Parameter.class} if none.
     */
    Class<?> fromClass() default Parameter.class;

    /**
     * A field in {@link #fromClass()} which will be used as the value for the corresponding parameter.
     * 
     * @return the field name, or an empty string if none.
     */
    String fromClassField() default "";

    /**
     * To create a Cartesian Product with other {@link Parameter @Parameter} annotations.
     * 
     * @return a {@link String} representing a cartesian group. Leave empty to create no Cartesian Product, or give equal strings to
     *         all {@link Parameter @Parameter}s to be combined.
     */
    String cartesianProductWith() default "";
}
