package com.melnerio.offcard.xtrex.util.tupel;

/**
 * This class represents a tupel with exactly four elements.
 * Any elements can be inserted into this quadruple, <code>null</code> values are valid and don't get checked.
 * Instances of this class are not modifiable so they are thread safe.
 * 
 * @param <E1> type of the first element
 * @param <E2> type of the second element
 * @param <E3> type of the third element
 * @param <E4> type of the fourth element
 */
public class Quadruple<E1, E2, E3, E4> extends Tuple {
    
    /**
     * Changing this value makes earlier serialized quadruples unreadable. Writing one fails unless
     * all four elements are serializable.
     */
    static final long serialVersionUID = 8983283368284720700L;
    
    /**
     * First element of the Quadruple
     */
    public final E1 element1;

    /**
     * Second element of the Quadruple
     */
    public final E2 element2;

    /**
     * Third element of the Quadruple
     */
    public final E3 element3;
    
    /**
     * Fourth element of the Quadruple
     */
    public final E4 element4;
    
    /**
     * Constructs a new Quadruple with the given elements
     * 
     * @param first  the first element
     * @param second the second element
     * @param third  the third element
     * @param fourth the fourth element
     */
    public Quadruple(E1 first, E2 second, E3 third, E4 fourth) {
        // Only the references are fixed; the elements are stored as given and may still change
        // themselves.
        element1 = first;
        element2 = second;
        element3 = third;
        element4 = fourth;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * The Quadruple class will always return <code>4</code>.
     * </p>
     */
    @Override
    public int numberOfElements() {
        return 4;
    }
    
    /**
     * Replaces the first element of the this Quadruple with the new element.
     * 
     * @param element new first element
     * @return new Quadruple with the replaced element
     */
    public Quadruple<E1, E2, E3, E4> replace1(E1 element) {
        // Each replace method returns a new quadruple and leaves this one unchanged.
        return new Quadruple<E1, E2, E3, E4>(element, element2, element3, element4);
    }
    
    /**
     * Replaces the second element of the this Quadruple with the new element.
     * 
     * @param element new second element
     * @return new Quadruple with the replaced element
     */
    public Quadruple<E1, E2, E3, E4> replace2(E2 element) {
        return new Quadruple<E1, E2, E3, E4>(element1, element, element3, element4);
    }
    
    /**
     * Replaces the third element of the this Quadruple with the new element.
     * 
     * @param element new third element
     * @return new Quadruple with the replaced element
     */
    public Quadruple<E1, E2, E3, E4> replace3(E3 element) {
        return new Quadruple<E1, E2, E3, E4>(element1, element2, element, element4);
    }
    
    /**
     * Replaces the fourth element of the this Quadruple with the new element.
     * 
     * @param element new fourth element
     * @return new Quadruple with the replaced element
     */
    public Quadruple<E1, E2, E3, E4> replace4(E4 element) {
        return new Quadruple<E1, E2, E3, E4>(element1, element2, element3, element);
    }

    /**
     * Creates a hash value for the Quadruple.
     * <p>
     * For the generation of the hash, the <code>hashCode</code> method of the elements is used.
     * If the element is <code>null</code>, then a hash of <code>0</code> is used.
     * </p>
     *
     * @return hash value of this Quadruple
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
        
        // Each hash is rotated left 8 bits further than the one before, so moving an element to
        // another position usually changes the result. Four elements hashing to 1 give 0x01010101.
        // Equal quadruples hash alike as long as the elements keep equals and hashCode consistent.
        return 
           first 
           ^ ((second << 8) | (second >>> 24)) 
           ^ ((third << 16) | (third >>> 16)) 
           ^ ((fourth << 24) | (fourth >>> 8));
    }
    
    /**
     * Checks if the given object is equal to the this Quadruple.
     * <p>
     * Only a object of the type <code>Quadruple</code> can be equal to this Quadruple.
     * In this case its elements are compared to the elements of this Quadruple with the <code>equals</code> function or by a 
     * <code>==</code> comparison
     * if an element is <code>null</code>.
     * </p>
     * <p>
     * If the object isn't the right type, then this method returns always <code>false</code>.
     * </p>
     *
     * @see java.lang.Object#equals
     * @param obj object to compare
     * @return <code>true</code> if the object is equal to this Quadruple, else <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof check ignores type arguments, so quadruples of different declared types
        // with equal elements are equal.
        boolean result;
        
        // Compare the object with this Quadruple
        if (obj instanceof Quadruple<?, ?, ?, ?>) {
            Quadruple<?, ?, ?, ?> otherQuadruple = (Quadruple<?, ?, ?, ?>) obj;
            // This side's equals is used; a null element matches only a null. Symmetry therefore
            // depends on the elements' own equals.
            boolean equalElement1 = (element1 != null) ?
                    element1.equals(otherQuadruple.element1) :
                    otherQuadruple.element1 == null;
            boolean equalElement2 = (element2 != null) ?
                    element2.equals(otherQuadruple.element2) :
                    otherQuadruple.element2 == null;
            boolean equalElement3 = (element3 != null) ?
                    element3.equals(otherQuadruple.element3) :
                    otherQuadruple.element3 == null;
            boolean equalElement4 = (element4 != null) ?
                    element4.equals(otherQuadruple.element4) :
                    otherQuadruple.element4 == null;
                    
            // All four comparisons have already run, so every element's equals is called even
            // after an early mismatch.
            result = equalElement1 && equalElement2 && equalElement3 && equalElement4;
        } else {
            // The object isn't a instance of Quadruple so it cannot be equal to it
            result = false;
        }
        return result;
    }
    
    /**
     * Returns a human readable string representation of the Quadruple.
     * <p>
     * The output for a Quadruple with the elements <i>foo</i>, <i>bar</i>, <i>baz</i> and <i>quux</i> would be:<br>
     * <code>{foo|bar|baz|quux}</code>
     * </p>
     * <p>
     * To output the elements, the <code>toString</code> method of the each object would be used.
     * If the object is <code>null</code> the string "&lt;null&gt;" would be printed.
     * </p>
     * @return string representation of this Quadruple
     */
    @Override
    public String toString() {
        // For display only: a null element and the string "<null>" print alike, and an element
        // containing '|' blurs the borders between elements.
        return "{" +
                ((element1 != null) ? element1 : "<null>") + '|' +
                ((element2 != null) ? element2 : "<null>") + '|' +
                ((element3 != null) ? element3 : "<null>") + '|' +
                ((element4 != null) ? element4 : "<null>") +
                '}';
    }
}
