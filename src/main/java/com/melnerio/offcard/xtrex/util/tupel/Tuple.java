package com.melnerio.offcard.xtrex.util.tupel;

import java.io.Serializable;

/**
 * This class represents the abstract base class of all implementation of a classes with an arbitrary and fixed number of elements.
 */
public abstract class Tuple implements Serializable, Cloneable{
	
	/**
     * Constructs a new Tuple.
     */
    protected Tuple() {
    }
    
    /**
     * Returns the number of elements the tuple contains.
     * @return number of elements
     */
    public abstract int numberOfElements();
    
    /**
     * {@inheritDoc}
     * <p>
     * Tuple class uses <code>super.clone()</code> and returns its result. If the
     * system does not support cloning, then the <code>super.clone()</code>
     * will throw an <code>CloneNotSupportedException</code> and the method will
     * return <code>this</code>.
     * </p>
     */
    @Override
    public Tuple clone() {
       // The copy has the same runtime class and compares equal to the original.
       Tuple result;
       try {      
           // Tuple implements Cloneable, so Object.clone does not throw here; the copy is shallow
           // and shares its elements with the original.
           result =  (Tuple) super.clone();
       } catch (CloneNotSupportedException ex) {
           // Return this
           result = this;
       }
       return result;
   }
}
