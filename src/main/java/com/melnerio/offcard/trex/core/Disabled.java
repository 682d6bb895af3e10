package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies if the tests is not challengeable.
 *
 * <p>An {@code Disabled} annotation marks a test element as disabled for any
 * reason: if this test should be deprecated or it does not work for another
 * reason.</p>
 *
 * <p>A disabled test will normally be excluded from, but some set of disabled
 * tests can be included.</p>
 *
 * <p>{@code Disabled} annotation is inheritable from superclasses if a class
 * does not specify the annotation directly.</p>
 *
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Acceptor(DisabledAcceptor.class)
public @interface Disabled
{
    /**
     * The reason why this test is disabled.
     * Don't forget to describe the reason for ever disabled test!
     * @return disabling reason if present, or empty string
     */
    String reason() default "";
}
