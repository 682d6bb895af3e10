package com.melnerio.offcard.trex.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <code>Acceptor</code> is a meta-annotation to be used for user-defined test annotations. This meta-annotation
 * provides the T-Rex framework with information about the {@link TestAcceptor} linked to the
 * concrete user-defined test annotation. When a user annotated method is detected during loading, it is included
 * in the test suite when the <code>TestAcceptor</code> returns <code>true</code> upon invocation of its
 * <code>TestAcceptor.accept()</code> method.
 */

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Acceptor
{
    /**
     * The linked <code>TestAcceptor</code> which includes methods with user-defined annotations into the test
     * suite.
     *
     * @return
     * the linked <code>TestAcceptor</code>.
     */
    public Class<? extends TestAcceptor<?>> value();
}
