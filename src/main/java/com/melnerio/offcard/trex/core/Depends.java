package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the test element's dependency to another test element.
 *
 * <p>If a test depends to another test element, this test will be skipped if
 * the test element it depends on already failed. The dependent test element
 * has to term and added to the test list after the test element it depends
 * on, else the dependency cannot be recognized.</p>
 *
 * <p>{@code Depends} annotation is inheritable from superclasses if a class
 * does not specify the annotation directly.</p>
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Depends
{
    /**
     * Returns the test element this test depends on.
     *
     * @return class where this test depends on, must implement
     *        {@link TestElement} interface
     */
    Class<? extends TestElement> value();
}
