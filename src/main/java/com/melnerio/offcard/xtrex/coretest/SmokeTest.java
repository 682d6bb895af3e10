package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.smartcard.globalplatform.CardLifeCycleState;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to tag test classes for smoke testing.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SmokeTest {

   /* Card life cycle state required by the smoke test. */
   public abstract CardLifeCycleState requiresLCS();
   // This is optional and empty by default, unlike requiresLCS, which has no default and must be
   // given on every use.
   public abstract String before() default "";
   
   /* Test case filter, empty by default. */
   public abstract String[] filter() default{};
}
