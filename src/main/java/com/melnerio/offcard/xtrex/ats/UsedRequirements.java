package com.melnerio.offcard.xtrex.ats;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Place this annotation to methods, classes or test classes to declare which ATS test requirement(s)
 * has been implemented within.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface UsedRequirements {

    /**
     * Denotes the IDs of the test requirements used for testing test cases, test preparations or
     * helper methods within the class or test method where this annotation is placed.
     *
     * @return One or more test requirement (TR) IDs. Must not be {@code null}.
     */
    String[] value() default {};

    /**
     * Denotes requirements defined somewhere within the given classes.
     *
     * <p>Only applicable for annotations on test classes but not test methods.
     *
     * @return One or more test classes. Must not be {@code null}.
     */
    Class<?>[] classesUsingATS() default {};

    /**
     * Denotes requirements defined within the methods.
     *
     * <p>Only applicable for annotations on test classes but not test methods.
     *
     * @return One or more test methods using requirements. Must not be {@code null}.
     */
    MethodUsingATS[] methodsUsingATS() default {};
}
