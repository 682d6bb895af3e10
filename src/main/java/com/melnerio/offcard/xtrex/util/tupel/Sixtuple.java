package com.melnerio.offcard.xtrex.util.tupel;

/**
 * This class represents a tupel with exactly six elements.
 * Any elements can be inserted into this sixtuple, <code>null</code> values are valid and don't get checked.
 * Instances of this class are not modifiable so they are thread safe.
 * 
 * @param <E1> type of the first element
 * @param <E2> type of the second element
 * @param <E3> type of the third element
 * @param <E4> type of the fourth element
 * @param <E5> type of the fivth element
 * @param <E6> type of the sixth element
 */
public class Sixtuple<E1, E2, E3, E4, E5, E6> extends Tuple {

    /**
     * Changing this value makes earlier serialized sixtuples unreadable. Writing one fails unless
     * all six elements are serializable.
     */
    static final long serialVersionUID = 6057495322846399264L;
    
    /**
     * First element of the sixtuple
     */
    public final E1 element1;

    /**
     * Second element of the sixtuple
     */
    public final E2 element2;

    /**
     * Third element of the sixtuple
     */
    public final E3 element3;
    
    /**
     * Fourth element of the sixtuple
     */
    public final E4 element4;

    /**
     * Fivth element of the sixtuple
     */
    public final E5 element5;
    
    /**
     * Sixth element of the sixtuple
     */
    public final E6 element6;
    
    /**
     * Constructs a new sixtuple with the given elements
     * 
     * @param first  the first element
     * @param second the second element
     * @param third  the third element
     * @param fourth the fourth element
     * @param fivth the fivth element
     * @param sixth the sixth element
     */
    public Sixtuple(E1 first, E2 second, E3 third, E4 fourth, E5 fivth, E6 sixth) {
        // Only the references are fixed; the elements are stored as given and may still change
        // themselves.
        element1 = first;
        element2 = second;
        element3 = third;
        element4 = fourth;
        element5 = fivth;
        element6 = sixth;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * The sixtuple class will always return <code>6</code>.
     * </p>
     */
    @Override
    public int numberOfElements() {
        return 6;
    }
    
    /**
     * Replaces the first element of the this sixtuple with the new element.
     * 
     * @param element new first element
     * @return new Sixtuple with the replaced element
     */
    public Sixtuple<E1, E2, E3, E4, E5, E6> replace1(E1 element) {
        // Each replace method returns a new sixtuple and leaves this one unchanged, so callers
        // must use the returned value.
        return new Sixtuple<E1, E2, E3, E4, E5, E6>(element, element2, element3, element4, element5, element6);
    }
    
    /**
     * Replaces the second element of the this sixtuple with the new element.
     * 
     * @param element new second element
     * @return new sixtuple with the replaced element
     */
    public Sixtuple<E1, E2, E3, E4, E5, E6> replace2(E2 element) {
        return new Sixtuple<E1, E2, E3, E4, E5, E6>(element1, element, element3, element4, element5, element6);
    }
    
    /**
     * Replaces the third element of the this sixtuple with the new element.
     * 
     * @param element new third element
     * @return new sixtuple with the replaced element
     */
    public Sixtuple<E1, E2, E3, E4, E5, E6> replace3(E3 element) {
        return new Sixtuple<E1, E2, E3, E4, E5, E6>(element1, element2, element, element4, element5, element6);
    }
    
    /**
     * Replaces the fourth element of the this sixtuple with the new element.
     * 
     * @param element new fourth element
     * @return new sixtuple with the replaced element
     */
    public Sixtuple<E1, E2, E3, E4, E5, E6> replace4(E4 element) {
        return new Sixtuple<E1, E2, E3, E4, E5, E6>(element1, element2, element3, element, element5, element6);
    }
    
    /**
     * Replaces the fivth element of the this sixtuple with the new element.
     * 
     * @param element new fivth element
     * @return new sixtuple with the replaced element
     */
    public Sixtuple<E1, E2, E3, E4, E5, E6> replace5(E5 element) {
        return new Sixtuple<E1, E2, E3, E4, E5, E6>(element1, element2, element3, element4, element, element6);
    }
    
    /**
     * Replaces the sixth element of the this sixtuple with the new element.
     * 
     * @param element new sixth element
     * @return new sixtuple with the replaced element
     */
    public Sixtuple<E1, E2, E3, E4, E5, E6> replace6(E6 element) {
        return new Sixtuple<E1, E2, E3, E4, E5, E6>(element1, element2, element3, element4, element5, element);
    }
    
    /**
     * Creates a hash value for the sixtuple.
     * <p>
     * For the generation of the hash, the <code>hashCode</code> method of the elements is used.
     * If the element is <code>null</code>, then a hash of <code>0</code> is used.
     * </p>
     *
     * @return hash value of this sixtuple
     */
    @Override
    public int hashCode() {
        // A null element counts as 0, the same as an element whose own hash is 0, so such tuples
        // may collide.
        int first = (element1 != null) ?
               element1.hashCode() :
               0;
        int second = (element2 != null) ?
                element2.hashCode() :
                0;
        int third = (element3 != null) ? 
                element3.hashCode() : 
                0;
        int fourth = (element4 != null) ? 
                element4.hashCode() : 
                0;
        int fivth = (element5 != null) ? 
                element5.hashCode() : 
                0;
        int sixth = (element6 != null) ? 
                element6.hashCode() : 
                0;
       
        // The hashes are rotated left by 0, 5, 10, 16, 22 and 27 bits, so moving an element to
        // another position usually changes the result. Six elements hashing to 1 give 0x08410421.
        // Equal sixtuples hash alike as long as the elements keep equals and hashCode consistent.
        return 
           first 
           ^ ((second << 5) | (second >>> 27)) 
           ^ ((third << 10) | (third >>> 22)) 
           ^ ((fourth << 16) | (fourth >>> 16))
           ^ ((fivth << 22) | (fivth >>> 10))
           ^ ((sixth << 27) | (sixth >>> 5));
    }
    
    /**
     * Checks if the given object is equal to the this sixtuple.
     * <p>
     * Only a object of the type <code>Sixtuple</code> can be equal to this sixtuple.
     * In this case its elements are compared to the elements of this sixtuple with the <code>equals</code> 
     * function or by a <code>==</code> comparison
     * if an element is <code>null</code>.
     * </p>
     * <p>
     * If the object isn't the right type, then this method returns always <code>false</code>.
     * </p>
     *
     * @see java.lang.Object#equals
     * @param obj object to compare
     * @return <code>true</code> if the object is equal to this Sixtuple, else <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof check ignores type arguments, so sixtuples of different declared types
        // with equal elements are equal.
        boolean result;
        
        // Compare the object with this Sixtuple
        if (obj instanceof Sixtuple<?, ?, ?, ?, ?, ?>) {
            Sixtuple<?, ?, ?, ?, ?, ?> otherSixtuple = (Sixtuple<?, ?, ?, ?, ?, ?>) obj;
            // This side's equals is used; a null element matches only a null. Symmetry therefore
            // depends on the elements' own equals.
            boolean equalElement1 = (element1 != null) ?
                    element1.equals(otherSixtuple.element1) :
                    otherSixtuple.element1 == null;
            boolean equalElement2 = (element2 != null) ?
                    element2.equals(otherSixtuple.element2) :
                    otherSixtuple.element2 == null;
            boolean equalElement3 = (element3 != null) ?
                    element3.equals(otherSixtuple.element3) :
                    otherSixtuple.element3 == null;
            boolean equalElement4 = (element4 != null) ?
                    element4.equals(otherSixtuple.element4) :
                    otherSixtuple.element4 == null;
            boolean equalElement5 = (element5 != null) ?
                    element5.equals(otherSixtuple.element5) :
                    otherSixtuple.element5 == null;
            boolean equalElement6 = (element6 != null) ?
                    element6.equals(otherSixtuple.element6) :
                    otherSixtuple.element6 == null;
            
            // All six comparisons have already run, so every element's equals is called even after
            // an early mismatch.
            result = equalElement1 && equalElement2 && equalElement3 && equalElement4 && equalElement5 && equalElement6;
        } else {
            // The object isn't a instance of sixtuple so it cannot be equal to it
            result = false;
        }
        return result;
    }
    
    /**
     * Returns a human readable string representation of the sixtuple.
     * <p>
     * The output for a sixtuple with the elements <i>foo</i>, <i>bar</i>, <i>baz</i>, <i>qux</i>, <i>quux</i> and <i>corge</i> would be:<br>
     * <code>{foo|bar|baz|qux|quux|corge}</code>
     * </p>
     * <p>
     * To output the elements, the <code>toString</code> method of the each object would be used.
     * If the object is <code>null</code> the string "&lt;null&gt;" would be printed.
     * </p>
     * @return string representation of this sixtuple
     */
    @Override
    public String toString() {
        // For display only: a null element and the string "<null>" print alike, and an element
        // containing '|' blurs the borders between elements.
        return "{" +
                ((element1 != null) ? element1 : "<null>") + '|' +
                ((element2 != null) ? element2 : "<null>") + '|' +
                ((element3 != null) ? element3 : "<null>") + '|' +
                ((element4 != null) ? element4 : "<null>") + '|' +
                ((element5 != null) ? element5 : "<null>") + '|' +
                ((element6 != null) ? element6 : "<null>") +
                '}';
    }
    
}
