package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to decribe the Author of a {@link TestCase} class.
 * 
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Author
{

	/**
	 * Author
	 * 
	 * @return Name of the author.
	 */
	String value();
	
	/**
	 * E-Mail
	 * 
	 * @return E-Mail of the author.
	 */
	String eMail() default "";

	/**
	 * Phone
	 * 
	 * @return Phone Number of the author.
	 */
	String phone() default "";
	
}
