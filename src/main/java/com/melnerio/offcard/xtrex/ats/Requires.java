package com.melnerio.offcard.xtrex.ats;

import com.melnerio.offcard.trex.core.Acceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for describing the requirements of the annotated test class.
 * <p>
 * The value is a requirement expression as evaluated by {@link ATS#requires(String)};
 * annotated elements are accepted or rejected by {@link RequiresAcceptor}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Acceptor(RequiresAcceptor.class)
public @interface Requires {
	
	/**
	 * Describes the requirements.
	 * 
	 * @return Requirement expression
	 */
	String value();
	
}
