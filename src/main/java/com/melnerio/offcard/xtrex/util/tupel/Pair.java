package com.melnerio.offcard.xtrex.util.tupel;

/**
 * This class represents a tupel with exactly two elements.
 * Any elements can be inserted into this pair, <code>null</code> values are valid and don't get checked.
 * Instances of this class are not modifiable so they are thread safe.
 * 
 * @param <E1> type of the first element
 * @param <E2> type of the second element
 */
public class Pair<E1, E2> extends Tuple {

    /**
     * Changing this value makes earlier serialized pairs unreadable. Writing a pair also fails
     * unless both elements are serializable.
     */
    static final long serialVersionUID = 350943415881527785L;

    /**
     * First element of the pair
     */
    public final E1 element1;

    /**
     * Second element of the pair
     */
    public final E2 element2;

    /**
     * Constructs a new pair with the given elements
     * @param first  first element
     * @param second last element
     */
    public Pair(E1 first, E2 second) {
        // Only the references are fixed; the elements are stored as given and may still change
        // themselves.
        element1 = first;
        element2 = second;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The Pair class will always return <code>2</code>.
     * </p>
     */
    @Override
    public int numberOfElements() {
        return 2;
    }

    /**
     * Replaces the first element of the this pair with the new element.
     * @param element new first element
     * @return new pair with the replaced element
     */
    public Pair<E1, E2> replace1(E1 element) {
        // Returns a new pair; this instance is left unchanged.
        return new Pair<E1, E2>(element, element2);
    }
    
    /**
     * Replaces the second element of the this pair with the new element.
     * @param element new second element
     * @return new pair with the replaced element
     */
    public Pair<E1, E2> replace2(E2 element) {
        return new Pair<E1, E2>(element1, element);
    }
    
    /**
     * Creates a hash value for the pair.
     * <p>
     * For the generation of the hash, the <code>hashCode</code> method of the elements is used.
     * If the element is <code>null</code>, then a hash of <code>0</code> is used.
     * </p>
     *
     * @return hash value of this pair
     */
    @Override
    public int hashCode() {
        int first = (element1 != null) ?
               element1.hashCode() :
               0;
        int second = (element2 != null) ?
                element2.hashCode() :
                0;
        // The second hash is rotated by 16 bits so swapped elements usually hash differently:
        // (1,2) gives 0x00020001, (2,1) gives 0x00010002.
        return first ^ ((second << 16) | (second >>> 16));
    }

    /**
     * Checks if the given object is equal to the this pair.
     * <p>
     * Only a object of the type <code>Pair</code> can be equal to this pair.
     * In this case its elements are compared to the elements of this pair with the <code>equals</code> function or by a <code>==</code> comparison
     * if an element is <code>null</code>.
     * </p>
     * <p>
     * If the object isn't the right type, then this method returns always <code>false</code>.
     * </p>
     *
     * @see java.lang.Object#equals
     * @param obj object to compare
     * @return <code>true</code> if the object is equal to this pair, else <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        // The instanceof check ignores type arguments, so pairs of different declared types with
        // equal elements are equal.
        boolean result;
        // Compare the object with this pair
        if (obj instanceof Pair<?, ?>) {
            Pair<?, ?> otherPair = (Pair<?, ?>) obj;
            // This side's equals is used; a null element matches only a null. Symmetry therefore
            // depends on the elements' own equals.
            boolean equalElement1 = (element1 != null) ?
                                    element1.equals(otherPair.element1) :
                                    otherPair.element1 == null;
            boolean equalElement2 = (element2 != null) ?
                                    element2.equals(otherPair.element2) :
                                    otherPair.element2 == null;
            // Both comparisons have already run, so element2's equals is called even when element1
            // differs.
            result = equalElement1 && equalElement2;
        } else {
            // The object isn't a instance of Pair so it cannot be equal to it
            result = false;
        }
        return result;
    }
    
    /**
     * Returns a human readable string representation of the pair.
     * <p>
     * The output for a pair with the elements <i>foo</i> and <i>bar</i> would be:<br>
     * <code>{foo|bar}</code>
     * </p>
     * <p>
     * To output the elements, the <code>toString</code> method of the each object would be used.
     * If the object is <code>null</code> the string "&lt;null&gt;" would be printed.
     * </p>
     * @return string representation of this pair
     */
    @Override
    public String toString() {
        // For display only: a null element and the string "<null>" print alike.
        return "{" +
                ((element1 != null) ? element1 : "<null>") +
                '|' +
                ((element2 != null) ? element2 : "<null>") +
                '}';
    }
}
