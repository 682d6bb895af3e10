/*
 * Container annotation grouping several Author entries on one test type, kept at runtime.
 */
package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Authors
{
	Author[] value();
}
