package com.melnerio.offcard.trex.core.data;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A Parameterized datum can be annotated with this annotation to define how often it normally occurs.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Occurrence {
	/**
	 * Retained at runtime so it can be read reflectively; it applies to fields only.
	 */
	OccurrenceType value();
}
