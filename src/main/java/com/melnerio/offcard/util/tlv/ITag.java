package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

/**
 * A ITag is responsible for converting tags from and to their binary form. It also provides the length codec used for
 * TLVs with this tag.
 */
public interface ITag extends Cloneable {

    /**
     * Clears the tag.
     */
    ITag clear();

    // ---------------------------------------------------------------------------

    /**
     * Creates a deep clone of the tag.
     */
    Object clone();

    // ---------------------------------------------------------------------------

    /**
     * Determines whether the given object is an equivalent tag.
     * 
     * @param object
     *            The object to be compared.
     * @return Whether both tags are equivalent.
     */
    boolean equals(Object object);

    // ---------------------------------------------------------------------------

    /**
     * Sets this tag from a byte buffer.
     * 
     * @param bytes
     *            Byte buffer containing the tag.
     * @return This tag.
     */
    ITag from(Bytes bytes);

    // ---------------------------------------------------------------------------

    /**
     * Sets this tag from the tag bytes at the given position.
     * 
     * @param bytes
     *            A buffer which contains tags.
     * @param index
     *            The position of the tag bytes.
     * @return The position of the next not interpreted byte of 'bytes'.
     */
    int from(Bytes bytes, int index);

    // ---------------------------------------------------------------------------

    /**
     * Sets the tag from a string representation.
     * 
     * @param tag
     *            The string representation of the tag.
     * @return This tag.
     */
    ITag from(String tag);

    // ---------------------------------------------------------------------------

    /**
     * Gets the length codec for this tag format.
     * 
     * @return The length codec.
     */
    ILengthCodec getLengthCodec();

    // ---------------------------------------------------------------------------

    /**
     * Calculates the length of the tag.
     * 
     * @return The size in bytes expected for this tag.
     */
    int getSize();

    // ---------------------------------------------------------------------------

    /**
     * @return The hash code of the tag.
     * @see java.lang.Object#hashCode()
     */
    int hashCode();

    // ---------------------------------------------------------------------------

    /**
     * Writes the tag byte string into the specified byte array.
     * 
     * @param bytes
     *            The byte buffer to write to.
     * @param index
     *            The start position in the byte buffer.
     * @return The position behind the written tag.
     */
    int intoBytes(Bytes bytes, int index);

    // ---------------------------------------------------------------------------

    /**
     * Gets if the tag indicates a composite value.
     * 
     * @return True if the set tag type is a composite structure.
     */
    boolean isConstructed();

    // ---------------------------------------------------------------------------

    /**
     * Sets the length codec.
     * 
     * @param lengthCodec
     *            The length codec to be used.
     * @return This tag.
     */
    ITag setLengthCodec(ILengthCodec lengthCodec);

    // ---------------------------------------------------------------------------

    /**
     * Gets the tag as Bytes buffer.
     * 
     * @return A buffer containing the tag data.
     */
    Bytes toBytes();

    // ---------------------------------------------------------------------------

    /**
     * Gets the string representation of the tag.
     * 
     * @return The String representation.
     */
    String toString();

    // ---------------------------------------------------------------------------

    /**
     * Parses the tag at the given position and compares it with the current tag.
     * 
     * @param bytes
     *            The byte buffer to get the tag from.
     * @param index
     *            The position of the tag in the buffer.
     * @return The position of the next sequential byte to be handled.
     * @throws RuntimeException
     *             if the parsed tag differs from this one.
     */
    int verifyTag(Bytes bytes, int index);
}
