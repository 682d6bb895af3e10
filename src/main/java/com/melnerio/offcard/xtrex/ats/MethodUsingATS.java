package com.melnerio.offcard.xtrex.ats;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation may be used within {@link UsedRequirements}-annotations in order to refer to requirements used in methods of other classes.
 * <p>
 * Let class "A"'s method <code>methodA1()</code> use {@link ATS#requires(String)} with the string "foo, bar".
 * Let class "C"'s method <code>methodC1()</code> call <code>methodA1()</code> from "A"'s object instance.
 * Then class "C" or any superclass may be annotated with 
 * <pre>
 * {@link UsedRequirements}(methodsUsingATS=@MethodUsingATS(clazz=A.class, method="methodA1"))
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface MethodUsingATS {
	// @Target({}) allows this annotation only as a member value of another annotation, such as
	// UsedRequirements.
	Class<?> clazz();
	// Matched by name against the declared methods of clazz and its superclasses, so all overloads
	// count.
	String method();
}
