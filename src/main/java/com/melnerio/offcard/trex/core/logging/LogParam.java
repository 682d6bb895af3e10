package com.melnerio.offcard.trex.core.logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation describes a parameter of a {@link LogFormat}.
 * 
 * @see LogFormat
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({}) // only usable as a member of annotation LogFormat
public @interface LogParam {

	// Every member defaults to an empty array, so a parameter sets only the kinds of value it
	// uses.
	public boolean[] bool() default {};

	public long[] number() default {};

	public double[] decimal() default {};

	public String[] text() default {};

	public Class<?>[] clazz() default {};

	public Form[] form() default {};

}
