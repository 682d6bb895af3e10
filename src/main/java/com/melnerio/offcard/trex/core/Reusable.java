package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating that instances of a {@link Factory}-controlled class can be reused, if any state carrying instance
 * variables of that class will be initialized before each and every execution.
 * 
 * <p>
 * Putting this annotation at a {@link Factory}-controlled class will cause the instance to be re-used, if an instance of that class
 * with the same arguments is requested within the context of the same test set. Therefore, the class must not be used in
 * parallelized tests but interface methods must initialize any state carrying instance variables prior to executing dependent code.
 * </p>
 * 
 * <p>
 * A typical pattern using a {@code @Reusable} class is shown below:
 * </p>
 * 
 * <pre>
 * &#64;Reusable
 * public class ReusableWrapper implements Wrapper {
 * 
 *     private String key;
 * 
 *     &#64;Override
 *     public void setKey(final String key){
 *         this.key = key;
 *     }
 * 
 *     &#64;Override
 *     public String getSomething() {
 *         // make use of this.key to compute / return something and return the value.
 *     }
 * }
 * </pre>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Reusable {
}
