package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Util;

/** 
 * An extended instance of {@link SpePinFormat} having its properties
 * modifiable. 
 */
public class SpeModifiablePinFormat 
    extends SpePinFormat
    implements ISpeModifiablePinFormat
{
    /**
     * Initializes a new instance of a SpeModifiablePinFormat. Values are similar 
     * to the defaults in {@link SpePinFormat}.
     * 
     * @param digitEncoding digit encoding of the block
     * 
     * @param blockSize size of the block
     */
    public SpeModifiablePinFormat(SpePinDigitEncoding digitEncoding, int blockSize) {
        // Defaults are block position 0, left justification, and length field size and position 0.
        // Use this class instead of the shared SpePinFormat constants when values must change.
        super(digitEncoding, blockSize);
    }
    
    /**
     * Initializes a new instance of a SpeModifiablePinFormat.
     * 
     * @param digitEncoding digit encoding of the block
     * @param blockSize size of the block
     * @param blockPosition position of the block
     * @param isRightJustification true, if right justification is used for the pin block
     * @param lengthFieldSize size of the length field
     * @param lengthFielPosition position of the length field
     */
    public SpeModifiablePinFormat(SpePinDigitEncoding digitEncoding, int blockSize, int blockPosition, boolean isRightJustification, int lengthFieldSize, int lengthFielPosition) {
        // The last two arguments are length field size, then position. Both are int, so swapping
        // them still compiles.
        super(digitEncoding, blockSize, blockPosition, isRightJustification, lengthFieldSize, lengthFielPosition);
    }

    /**
     * Updates the position of the block.
     */
    public void setBlockPosition(int blockPosition) {
        // None of these setters checks ranges, so any int is accepted, including negative values.
        _blockPosition = blockPosition;
    }

    /**
     * Updates the size of the block. 
     */
    public void setBlockSize(int blockSize) {
        _blockSize = blockSize;
    }

    /**
     * Updates the digit encoding. 
     */
    public void setDigitEncoding(SpePinDigitEncoding digitEncoding) {
        // The encoding is the only property that goes through a parameter check. The ints and the
        // flag are stored as given.
        Util.assertParameter(digitEncoding);
        _digitEncoding = digitEncoding;
    }

    /**
     * Updates the position of the length field.
     */
    public void setLengthFieldPosition(int lengthFieldPosition) {
        _lengthFieldPosition = lengthFieldPosition;
    }

    /**
     * Updates the size of the length field.
     */
    public void setLengthFieldSize(int lengthFieldSize) {
        _lengthFieldSize = lengthFieldSize;
    }

    /**
     * Updates the right justification property. 
     */
    public void setRightJustification(boolean isRightJustification) {
        _isRightJustification = isRightJustification;
    }

}
