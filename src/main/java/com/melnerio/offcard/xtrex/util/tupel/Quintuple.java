package com.melnerio.offcard.xtrex.util.tupel;

/**
 * This class represents a tupel with exactly five elements.
 * Any elements can be inserted into this quintuple, <code>null</code> values are valid and don't get checked.
 * Instances of this class are not modifiable so they are thread safe.
 * 
 * @param <E1> type of the first element
 * @param <E2> type of the second element
 * @param <E3> type of the third element
 * @param <E4> type of the fourth element
 * @param <E5> type of the fivth element
 */
public class Quintuple<E1, E2, E3, E4, E5> extends Tuple {

    /**
     * Changing this value makes earlier serialized quintuples unreadable. Writing one fails unless
     * all five elements are serializable.
     */
    static final long serialVersionUID = -7349323758522448461L;
    
    /**
     * First element of the quintuple
     */
    public final E1 element1;

    /**
     * Second element of the quintuple
     */
    public final E2 element2;

    /**
     * Third element of the quintuple
     */
    public final E3 element3;
    
    /**
     * Fourth element of the quintuple
     */
    public final E4 element4;

    /**
     * Fivth element of the quintuple
     */
    public final E5 element5;
    
    /**
     * Constructs a new quintuple with the given elements
     * 
     * @param first  the first element
     * @param second the second element
     * @param third  the third element
     * @param fourth the fourth element
     * @param fivth the fivth element
     */
    public Quintuple(E1 first, E2 second, E3 third, E4 fourth, E5 fivth) {
        // Only the references are fixed; the elements are stored as given and may still change
        // themselves.
        element1 = first;
        element2 = second;
        element3 = third;
        element4 = fourth;
        element5 = fivth;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * The Quintuple class will always return <code>5</code>.
     * </p>
     */
    @Override
    public int numberOfElements() {
        return 5;
    }
    
    /**
     * Replaces the first element of the this quintuple with the new element.
     * 
     * @param element new first element
     * @return new quintuple with the replaced element
     */
    public Quintuple<E1, E2, E3, E4, E5> replace1(E1 element) {
        // Each replace method returns a new quintuple and leaves this one unchanged.
        return new Quintuple<E1, E2, E3, E4, E5>(element, element2, element3, element4, element5);
    }
    
    /**
     * Replaces the second element of the this quintuple with the new element.
     * 
     * @param element new second element
     * @return new quintuple with the replaced element
     */
    public Quintuple<E1, E2, E3, E4, E5> replace2(E2 element) {
        return new Quintuple<E1, E2, E3, E4, E5>(element1, element, element3, element4, element5);
    }
    
    /**
     * Replaces the third element of the this quintuple with the new element.
     * 
     * @param element new third element
     * @return new quintuple with the replaced element
     */
    public Quintuple<E1, E2, E3, E4, E5> replace3(E3 element) {
        return new Quintuple<E1, E2, E3, E4, E5>(element1, element2, element, element4, element5);
    }
    
    /**
     * Replaces the fourth element of the this quintuple with the new element.
     * 
     * @param element new fourth element
     * @return new quintuple with the replaced element
     */
    public Quintuple<E1, E2, E3, E4, E5> replace4(E4 element) {
        return new Quintuple<E1, E2, E3, E4, E5>(element1, element2, element3, element, element5);
    }
    
    /**
     * Replaces the fivth element of the this quintuple with the new element.
     * 
     * @param element new fivth element
     * @return new quintuple with the replaced element
     */
    public Quintuple<E1, E2, E3, E4, E5> replace5(E5 element) {
        return new Quintuple<E1, E2, E3, E4, E5>(element1, element2, element3, element4, element);
    }
    
    /**
     * Creates a hash value for the quintuple.
     * <p>
     * For the generation of the hash, the <code>hashCode</code> method of the elements is used.
     * If the element is <code>null</code>, then a hash of <code>0</code> is used.
     * </p>
     *
     * @return hash value of this quintuple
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
        int fourth = (element4 != null) ? 
                element4.hashCode() : 
                0;
        int fivth = (element5 != null) ? 
                element5.hashCode() : 
                0;
        
        // The hashes are rotated left by 0, 6, 12, 20 and 26 bits, so moving an element to another
        // position usually changes the result. Five elements hashing to 1 give 0x04101041. Equal
        // quintuples hash alike as long as the elements keep equals and hashCode consistent.
        return 
           first 
           ^ ((second << 6) | (second >>> 26)) 
           ^ ((third << 12) | (third >>> 20)) 
           ^ ((fourth << 20) | (fourth >>> 12))
           ^ ((fivth << 26) | (fivth >>> 6));

    }
    
    /**
     * Checks if the given object is equal to the this quintuple.
     * <p>
     * Only a object of the type <code>Quintuple</code> can be equal to this quintuple.
     * In this case its elements are compared to the elements of this quintuple with the <code>equals</code> 
     * function or by a <code>==</code> comparison
     * if an element is <code>null</code>.
     * </p>
     * <p>
     * If the object isn't the right type, then this method returns always <code>false</code>.
     * </p>
     *
     * @see java.lang.Object#equals
     * @param obj object to compare
     * @return <code>true</code> if the object is equal to this quintuple, else <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof check ignores type arguments, so quintuples of different declared types
        // with equal elements are equal.
        boolean result;
        
        // Compare the object with this quintuple
        if (obj instanceof Quintuple<?, ?, ?, ?, ?>) {
            Quintuple<?, ?, ?, ?, ?> otherQuintuple = (Quintuple<?, ?, ?, ?, ?>) obj;
            // This side's equals is used; a null element matches only a null. Symmetry therefore
            // depends on the elements' own equals.
            boolean equalElement1 = (element1 != null) ?
                    element1.equals(otherQuintuple.element1) :
                    otherQuintuple.element1 == null;
            boolean equalElement2 = (element2 != null) ?
                    element2.equals(otherQuintuple.element2) :
                    otherQuintuple.element2 == null;
            boolean equalElement3 = (element3 != null) ?
                    element3.equals(otherQuintuple.element3) :
                    otherQuintuple.element3 == null;
            boolean equalElement4 = (element4 != null) ?
                    element4.equals(otherQuintuple.element4) :
                    otherQuintuple.element4 == null;
            boolean equalElement5 = (element5 != null) ?
                    element5.equals(otherQuintuple.element5) :
                    otherQuintuple.element5 == null;
                    
            // All five comparisons have already run, so every element's equals is called even
            // after an early mismatch.
            result = equalElement1 && equalElement2 && equalElement3 && equalElement4 && equalElement5;
        } else {
            // The object isn't a instance of quintuple so it cannot be equal to it
            result = false;
        }
        return result;
    }
    
    /**
     * Returns a human readable string representation of the quintuple.
     * <p>
     * The output for a quintuple with the elements <i>foo</i>, <i>bar</i>, <i>baz</i>, <i>qux</i> and <i>quux</i> would be:<br>
     * <code>{foo|bar|baz|qux|quux}</code>
     * </p>
     * <p>
     * To output the elements, the <code>toString</code> method of the each object would be used.
     * If the object is <code>null</code> the string "&lt;null&gt;" would be printed.
     * </p>
     * @return string representation of this quintuple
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
                ((element5 != null) ? element5 : "<null>") +
                '}';
    }
}
