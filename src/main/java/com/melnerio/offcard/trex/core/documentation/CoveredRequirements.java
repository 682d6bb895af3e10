package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * {@link CoveredRequirements} Annotation to describe the  Requirement which are verified with a {@link TestCase}.
 * 
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CoveredRequirements
{
	// Requirement identifiers; the processor passes this array unchanged into the test
	// description.
	String[] value();
}
