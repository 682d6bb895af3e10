package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

/**
 * Interface for a length codec that encodes and decodes the length field of a TLV.
 */
public interface ILengthCodec {

    /**
     * Gets the size of the length field needed for the length of the given data.
     * 
     * @param data
     *            The data whose length is to be encoded.
     * @return The size of the length field in bytes.
     */
    int getLengthSize(Bytes data);

    // ---------------------------------------------------------------------------

    /**
     * Gets the size of the length field for a specific actual length.
     * 
     * @param length
     *            The length to be used for the length field size determination.
     * @return The size of the length field in bytes.
     */
    int getLengthSize(int length);

    // ---------------------------------------------------------------------------

    /**
     * Gets the maximum length this codec can encode.
     * 
     * @return The maximum length.
     */
    int getMaxLength();

    // ---------------------------------------------------------------------------

    /**
     * Gets the absolute length from encoded length Bytes with codec specific decode.
     * 
     * @param bytes
     *            Bytes object wrapping the encoded length.
     * @param index
     *            'In/out' start index of the encoded length in 'bytes'; afterwards points behind it.
     * @return The length as integer.
     */
    int lengthFromBytes(Bytes bytes, int[] index);

    // ---------------------------------------------------------------------------

    /**
     * Serialises the length into the Bytes object with the codec specific encode.
     * 
     * @param length
     *            The length to be serialised.
     * @param bytes
     *            The byte buffer to receive the encoded length.
     * @param index
     *            The start index for length encoding inside the byte buffer.
     * @return The index that points to the one behind the last encoded byte.
     */
    int lengthIntoBytes(int length, Bytes bytes, int index);

    // ---------------------------------------------------------------------------

    /**
     * Encodes a length in accordance to the codecs length encoding.
     * 
     * @param length
     *            The length to be encoded.
     * @return A new Bytes object containing the encoded length.
     */
    Bytes lengthToBytes(int length);

    // ---------------------------------------------------------------------------

    /**
     * Writes the encoded length of a value followed by the value itself.
     * 
     * @param value
     *            The value to be encoded.
     * @param bytes
     *            The byte buffer to receive the encoded length and value.
     * @param index
     *            The start position in 'bytes' for the encoding.
     * @return The index that points to the one behind the last encoded byte.
     */
    int lengthValueIntoBytes(Bytes value, Bytes bytes, int index);

    // ---------------------------------------------------------------------------

    /**
     * Gets a length encoded value, allowing surplus data after it.
     * 
     * @param bytes
     *            The given data to be used.
     * @param index
     *            'In/out' iterator that points to the current byte being parsed. When invoking the iterator points to
     *            the start of the length field. After return the iterator points to the element immediately following
     *            the value.
     * @return The value.
     */
    Bytes valueFromBytes(Bytes bytes, int[] index);

    // ---------------------------------------------------------------------------

    /**
     * Gets a length encoded value.
     * 
     * @param bytes
     *            The given data to be used.
     * @param index
     *            'In/out' iterator that points to the current byte being parsed. When invoking the iterator points to
     *            the start of the length field. After return the iterator points to the element immediately following
     *            the value.
     * @param strict
     *            True if there may be no more data after the value; false if surplus data is ok.
     * @return The value.
     * @throws InvalidDataException
     *             if strict and the data contains surplus bytes.
     */
    Bytes valueFromBytes(Bytes bytes, int[] index, boolean strict);
}
