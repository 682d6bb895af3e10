package com.melnerio.offcard.xtrex.util.tupel;

/**
 * This class represents a tupel with exactly three elements.
 * Any elements can be inserted into this triple, <code>null</code> values are valid and don't get checked.
 * Instances of this class are not modifiable so they are thread safe.
 * 
 * @param <E1> type of the first element
 * @param <E2> type of the second element
 * @param <E3> type of the third element
 */
public class Triple<E1, E2, E3> extends Tuple {
    /**
     * Changing this value makes earlier serialized triples unreadable. Writing one fails unless
     * all three elements are serializable.
     */
    static final long serialVersionUID = -3060127377513028112L;
    
    /**
     * First element of the Triple
     */
    public final E1 element1;

    /**
     * Second element of the Triple
     */
    public final E2 element2;

    /**
     * Third element of the Triple
     */
    public final E3 element3;
    
    /**
     * Constructs a new Triple with the given elements
     * 
     * @param first  the first element
     * @param second the second element
     * @param third  the third element
     */
    public Triple(E1 first, E2 second, E3 third) {
        // Only the references are fixed; the elements are stored as given and may still change
        // themselves.
        element1 = first;
        element2 = second;
        element3 = third;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * The Triple class will always return <code>3</code>.
     * </p>
     */
    @Override
    public int numberOfElements() {
        return 3;
    }
    
    /**
     * Replaces the first element of the this Triple with the new element.
     * 
     * @param element new first element
     * @return new triple with the replaced element
     */
    public Triple<E1, E2, E3> replace1(E1 element) {
        // Each replace method returns a new triple and leaves this one unchanged.
        return new Triple<E1, E2, E3>(element, element2, element3);
    }
    
    /**
     * Replaces the second element of the this Triple with the new element.
     * 
     * @param element new second element
     * @return new triple with the replaced element
     */
    public Triple<E1, E2, E3> replace2(E2 element) {
        return new Triple<E1, E2, E3>(element1, element, element3);
    }
    
    /**
     * Replaces the third element of the this Triple with the new element.
     * 
     * @param element new third element
     * @return new triple with the replaced element
     */
    public Triple<E1, E2, E3> replace3(E3 element) {
        return new Triple<E1, E2, E3>(element1, element2, element);
    }

    /**
     * Creates a hash value for the Triple.
     * <p>
     * For the generation of the hash, the <code>hashCode</code> method of the elements is used.
     * If the element is <code>null</code>, then a hash of <code>0</code> is used.
     * </p>
     *
     * @return hash value of this Triple
     */
    @Override
    public int hashCode() {
        // A null element counts as 0, the same as an element whose own hash is 0.
        int first = (element1 != null) ?
               element1.hashCode() :
               0;
        int second = (element2 != null) ?
                element2.hashCode() :
                0;
        int third = (element3 != null) ? 
                element3.hashCode() : 
                0;
        
        // The hashes are rotated left by 0, 11 and 21 bits, so moving an element to another
        // position usually changes the result. Three elements hashing to 1 give 0x00200801.
        return first ^ ((second << 11) | (second >>> 21)) ^ ((third << 21) | (third >>> 11));
    }
    
    /**
     * Checks if the given object is equal to the this Triple.
     * <p>
     * Only a object of the type <code>Triple</code> can be equal to this Triple.
     * In this case its elements are compared to the elements of this Triple with the <code>equals</code> function or by a 
     * <code>==</code> comparison
     * if an element is <code>null</code>.
     * </p>
     * <p>
     * If the object isn't the right type, then this method returns always <code>false</code>.
     * </p>
     *
     * @see java.lang.Object#equals
     * @param obj object to compare
     * @return <code>true</code> if the object is equal to this Triple, else <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof check ignores type arguments, so triples of different declared types with
        // equal elements are equal.
        boolean result;
        
        // Compare the object with this Triple
        if (obj instanceof Triple<?, ?, ?>) {
            Triple<?, ?, ?> otherTriple = (Triple<?, ?, ?>) obj;
            // This side's equals is used; a null element matches only a null. Symmetry therefore
            // depends on the elements' own equals.
            boolean equalElement1 = (element1 != null) ?
                    element1.equals(otherTriple.element1) :
                    otherTriple.element1 == null;
            boolean equalElement2 = (element2 != null) ?
                    element2.equals(otherTriple.element2) :
                    otherTriple.element2 == null;
            boolean equalElement3 = (element3 != null) ?
                    element3.equals(otherTriple.element3) :
                    otherTriple.element3 == null;
                    
            // All three comparisons have already run, so every element's equals is called even
            // after an early mismatch.
            result = equalElement1 && equalElement2 && equalElement3;
        } else {
            // The object isn't a instance of Triple so it cannot be equal to it
            result = false;
        }
        return result;
    }
    
    /**
     * Returns a human readable string representation of the Triple.
     * <p>
     * The output for a Triple with the elements <i>foo</i>, <i>bar</i>, and <i>quux</i> would be:<br>
     * <code>{foo|bar|quux}</code>
     * </p>
     * <p>
     * To output the elements, the <code>toString</code> method of the each object would be used.
     * If the object is <code>null</code> the string "&lt;null&gt;" would be printed.
     * </p>
     * @return string representation of this Triple
     */
    @Override
    public String toString() {
        // For display only: a null element and the string "<null>" print alike.
        return "{" +
                ((element1 != null) ? element1 : "<null>") + '|' +
                ((element2 != null) ? element2 : "<null>") + '|' +
                ((element3 != null) ? element3 : "<null>") +
                '}';
    }
}
