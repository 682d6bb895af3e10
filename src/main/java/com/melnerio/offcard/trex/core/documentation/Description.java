package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@link TestElement}, one of its test methods or one of its parameter fields.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface Description
{
	/**
	 * Gets the description.
	 * 
	 * @return Not <code>null</code>.
	 */
	String value();
}
