package com.melnerio.offcard.trex.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Specifies a timeout to use during the execution of a method.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Timeout {

    /**
     * Defines the amount of {@link #unit()} after which a method should abort its execution.
     *
     * @return The timeout duration.
     */
    int duration();

    /**
     * Defines the {@link TimeUnit} in which the timeout's duration is measured.
     *
     * @return The timeout duration's unit. The default value is TimeUnit.SECONDS.
     */
    TimeUnit unit() default TimeUnit.SECONDS;

    /**
     * Determines whether reaching the timeout fails the method's execution.
     *
     * @return Whether to fail on a timeout. The default value is {@code true}.
     */
    boolean fail() default true;
}
