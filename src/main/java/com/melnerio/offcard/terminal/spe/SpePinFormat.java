package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Util;

/**
 * This class describes the SPE's PIN format (e.g. BCD, binary, bias) for verify or modify 
 * PIN operations. 
 */
public class SpePinFormat
    implements ISpePinFormat
{
    // some static default instances to reuse
    /** SPE format parameters: 
     * BCD, left justification, no length field,
     * block size 64, block position 0.
     */
    public static final ISpePinFormat Bcd8Bytes;

    /** SPE format parameters: binary, left justification, no length field,
     * block size 64, block position 0.
     */
    public static final ISpePinFormat Binary8Bytes;

    /** SPE format parameters: ASCII, left justification, no length field,
     * block size 64, block position 0.
     */
    public static final ISpePinFormat Ascii8Bytes;

    /** SPE format parameters: 
     * BCD, left justification, length field of size 4 at position 4,
     * block size 56, block position 8.
     */
    public static final ISpePinFormat Format2PinBlock;

    static {
        // The length field is 4 at position 4, so it ends at 8, where the 56-wide block starts. 8
        // + 56 = 64 matches the 8-byte formats.
        Format2PinBlock = new SpePinFormat(SpePinDigitEncoding.Bcd, 
                56, 8, false, 4, 4);
        // These shared instances are plain SpePinFormat and ISpePinFormat has no setters. Build a
        // SpeModifiablePinFormat for changed values.
        Binary8Bytes = new SpePinFormat(SpePinDigitEncoding.Binary, 64);
        Bcd8Bytes = new SpePinFormat(SpePinDigitEncoding.Bcd, 64);
        Ascii8Bytes = new SpePinFormat(SpePinDigitEncoding.Ascii, 64);
    }
    
    /**
     * Package-private so the subclass setters can write these fields, and volatile so other
     * threads see each latest value. Properties are written one at a time, so a reader may see a
     * mix of old and new values.
     */
    volatile int _blockPosition;
    volatile int _blockSize;
    volatile SpePinDigitEncoding _digitEncoding;
    volatile int _lengthFieldPosition;
    volatile int _lengthFieldSize;
    volatile boolean _isRightJustification;

    /**
     * Initializes a new instance of a SpePinFormat with:<br>
     * Block position = 0<br>
     * Left justification<br>
     * no biasing (length field size = 0, length field position = 0)
     * 
     * @param digitEncoding digit encoding of the block
     * 
     * @param blockSize size of the block
     */
    public SpePinFormat(SpePinDigitEncoding digitEncoding, int blockSize) {
        // With block size 64 this gives the layouts of the 8-byte constants above.
        this(digitEncoding, blockSize, 0, false, 0, 0);
    }

    /**
     * Initializes a new instance of a SpePinFormat.
     * 
     * @param digitEncoding digit encoding of the block
     * 
     * @param blockSize size of the block
     * 
     * @param blockPosition position of the block
     * 
     * @param isRightJustification true, if right justification is used for the pin block
     * 
     * @param lengthFieldSize size of the length field
     *
     * @param lengthFielPosition position of the length field
     */
    public SpePinFormat(SpePinDigitEncoding digitEncoding, int blockSize, int blockPosition, boolean isRightJustification, int lengthFieldSize, int lengthFielPosition) {
        // Only the encoding is checked. Sizes and positions are not validated against each other.
        Util.assertParameter(digitEncoding);
        _digitEncoding = digitEncoding;
        _blockSize = blockSize;
        _blockPosition = blockPosition;
        _isRightJustification = isRightJustification;
        _lengthFieldSize = lengthFieldSize;
        // Size is passed before position in the argument list.
        _lengthFieldPosition = lengthFielPosition;
    }

    /**
     * Returns the position of the block.
     */
    public int getBlockPosition() {
        return _blockPosition;
    }

    /**
     * Size of the block. 
     */
    public int getBlockSize() {
        return _blockSize;
    }

    /**
     * Returns digit encoding (BCD, binary, ASCII). 
     */
    public SpePinDigitEncoding getDigitEncoding() {
        return _digitEncoding;
    }

    /**
     * Returns the position of the length field.
     */
    public int getLengthFieldPosition() {
        return _lengthFieldPosition;
    }

    /**
     * Returns the size of the length field.
     */
    public int getLengthFieldSize() {
        return _lengthFieldSize;
    }

    /**
     * Returns true if right justification is used, else false
     * (left justification). 
     */
    public boolean isRightJustification() {
        return _isRightJustification;
    }

}
