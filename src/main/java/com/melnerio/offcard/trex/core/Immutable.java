package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that instances of a {@link Factory}-controlled class can be reused.
 * 
 * <p>
 * Putting the annotation at a {@link Factory}-controlled class will cause the instance to be re-used, if an instance of that class
 * with the same arguments is requested within the context of the same test set. Therefore, instances of this class must be
 * completely immutable, i.e. cannot be modified in any way by client code; this includes cached or lazily calculated values.
 * </p>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Immutable {
}
