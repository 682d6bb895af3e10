package com.melnerio.offcard.trex.core.documentation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * {@link LinkDescription}
 * 
 * To describe the the "key", which links to the description document({@link #value()}). One {@link TestCase} type can only have one 
 * {@link LinkDescription}. Needed to describe the relation of a document and a {@link TestCase}-class.
 * 
 *
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface LinkDescription
{

	// Because the annotation is @Inherited, a subclass without its own LinkDescription reports its
	// superclass's key.
	String value();
	
}
