package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

/**
 * This class represents a sequence of bytes, which itself may consist of different parts, but needs to constitute a coherent
 * unit at some point.
 *
 * <b><tt>toString()</tt></b>
 * <p>
 * For developers' convenience, each {@code DataUnit} supports a <tt>{@link #toString()}</tt> method, which prints the simple
 * class name followed by the content as sequence of bytes in hex form.
 *
 * <b><tt>toLogString()</tt></b>
 * <p>
 * For the use in TRex, each {@code DataUnit} also exhibits a string representation suited for the TRex logfile, which
 * is preceded by the data unit's name if one is set.
 *
 * @see StringUtil
 */
public abstract class DataUnit implements ByteSequence, Cloneable {
    
    /** the {@code DataUnit}'s name, which will be displayed in the log */
    protected String name = "";

    /**
     * Creates an {@code DataUnit} with an empty name.
     */
    protected DataUnit() {
    }

    /**
     * Creates an {@code DataUnit}, which will be logged with the given name.
     *
     * @param name name to be used when logging this {@code DataUnit}
     */
    protected DataUnit(String name) {
        // The name may be null here, and toLogString handles that case.
        this.name = name;
    }
    
    /* (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.ByteSequence#toByteArray()
     */
    @Override
    public abstract byte[] toByteArray();
    
    /* (non-Javadoc)
     * @see com.melnerio.offcard.trex.core.data.ByteSequence#getLength()
     */
    @Override
    public abstract int getLength();
    
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public DataUnit clone() throws CloneNotSupportedException {
        // This is a shallow copy. Subclasses holding arrays must replace them in their own clone,
        // as ByteResponse does.
        DataUnit result = (DataUnit) super.clone();
        return result;
    }
    
    /**
     * Subclasses of {@code DataUnit} are not covered within the symmetry and transitivity requirements for {@code equals()}.
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @SuppressFBWarnings(
            value = {"EQ_CHECK_FOR_OPERAND_NOT_COMPATIBLE_WITH_THIS"},
            justification = "don't care about symmetry and transitivity when comparing data units with non-data-unit objects"
    )
    @Override
    public boolean equals(Object other) {
        // Equality is by content against any byte[] or ByteSequence. A byte[] or another
        // ByteSequence need not agree in return, so equals is not symmetric with them.
        return (other != null) && ((other == this) || ((other instanceof byte[]) && Arrays.equals(toByteArray(), (byte[]) other))
                || ((other instanceof ByteSequence) && Arrays.equals(toByteArray(), ((ByteSequence) other).toByteArray())));
    }
    
    @Override
    public final int hashCode() {
        // hashCode is final and uses the same bytes as equals, so data units with equal content
        // always hash alike.
        return Arrays.hashCode(toByteArray());
    }
    
    /**
     * Displays the simple class name and the data unit in hex form.
     */
    @Override
    public String toString() {

        return ClassUtil.getSimpleClassName(getClass()) + StringUtil.toHexString(toByteArray(), 2);
    }
    
    /**
     * Returns the {@link DataUnit}'s name.
     *
     * @return name of the {@code DataUnit}
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Represents this data unit as a string for the logfile: the name (if not null) followed by
     * {@link #toString()}.
     * 
     * @return a String which is suitable for logging.
     */
    public String toLogString() {
        // Only null drops the prefix. The default empty name still adds a leading space.
        return name != null ? name + ' ' + toString() : toString();
    }
    
}
