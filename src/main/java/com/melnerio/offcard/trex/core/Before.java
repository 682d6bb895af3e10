package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation <code>@Before</code> is used to specify an ordering constraint for a test element. It is
 * specified at a class.
 *
 * @see #value
 * @see After
 */

@Inherited
@Documented
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Before
{
    /**
     * The test elements referenced by this ordering constraint.
     *
     * @return
     * the test elements referenced for the annotated test element.
     */
    public Class<? extends TestElement>[] value();
}
