package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;

/**
 * Interface for a TLV parser. The parser parses byte arrays to TLV objects. Parser can be strict or not. A strict
 * parser throws an exception for data it cannot parse; a non strict parser stops and keeps the TLVs read so far.
 */
public interface IGenericTlvParser {

    /**
     * @return true if unparsable data leads to a parsing exception.
     */
    boolean isStrict();

    // ---------------------------------------------------------------------------

    /**
     * Sets whether unparsable data leads to an exception during parsing or not.
     * 
     * @param strict
     *            true if unparsable data leads to an exception.
     */
    void setStrict(boolean strict);

    // ---------------------------------------------------------------------------

    /**
     * Creates a TLV for the given data. The data is expected to contain exactly one TLV.
     * 
     * @param bytes
     *            The data that should be parsed.
     * @return The parsed TLV.
     */
    GenericTlv create(Bytes bytes);

    // ---------------------------------------------------------------------------

    /**
     * Creates a TLV for the given data starting at the given position.
     * 
     * @param bytes
     *            The data that should be parsed.
     * @param index
     *            'In/out' iterator that points to the current byte to parse. When invoking the iterator points to the
     *            start of the data that should be parsed. After return the iterator points to the element sequentially
     *            following the data that was parsed.
     * @return The parsed TLV.
     */
    GenericTlv create(Bytes bytes, int[] index);

    // ---------------------------------------------------------------------------

    /**
     * Creates TLVs for the given data. If the data contains more than one TLV each is created in its original order.
     * 
     * @param bytes
     *            The data that should be parsed.
     * @return Array of parsed TLVs in their original order.
     */
    GenericTlv[] createTlvs(Bytes bytes);

    // ---------------------------------------------------------------------------

    /**
     * Creates an array of TLVs for the given data.
     * 
     * @param bytes
     *            The data that should be parsed.
     * @param start
     *            The first byte in 'bytes' to be treated.
     * @param length
     *            The number of bytes to be treated.
     * @return The parsed TLVs in their original order.
     */
    GenericTlv[] createTlvs(Bytes bytes, int start, int length);
}
