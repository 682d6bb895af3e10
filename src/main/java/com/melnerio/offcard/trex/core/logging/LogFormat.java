package com.melnerio.offcard.trex.core.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation configures how to compose a log text. A log format is
 * structured: First the prefix, then one or more formatted parameters
 * and at last the postfix.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface LogFormat {

	/**
	 * This attribute defines what text to use verbatim as prefix.
	 */
	public String prefix() default "";
	/**
	 * This attribute is a single value that describes how to format the object
	 * to which the annotation applies. For example it is possible to define to
	 * format an integer as a value in hexadecimal representation.
	 */
	public Form format() default Form.DEFAULT;
	/**
	 * This attribute provides an array of parameter descriptions used when
	 * composing the log text.
	 */
	public LogParam[] parameter() default {};
	/**
	 * This attribute defines what text to use verbatim as postfix.
	 */
	public String postfix() default "";

}
