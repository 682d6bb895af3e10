package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation <code>@After</code> is used to specify a post-condition for a test element. It is specified
 * at a class.
 *
 * @see #value
 * @see Before
 */

@Inherited
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface After
{
    /**
     * The test elements that have to pass, before the annotated test element is executed.
     *
     * @return
     * the pre-conditions for the annotated test element.
     */
    public Class<? extends TestElement>[] value();
}
