/*
 * Pairs a setter with each of the six getters of ISpePinFormat, so one format object can be read
 * and then adjusted in place.
 */
package com.melnerio.offcard.terminal.spe;

/**
 * Extends an {@link ISpePinFormat} with modifiable parameters. 
 */
public interface ISpeModifiablePinFormat 
    extends ISpePinFormat
{
    void setBlockPosition(int blockPosition);

    void setBlockSize(int blockSize);

    void setDigitEncoding(SpePinDigitEncoding digitEncoding);

    void setLengthFieldPosition(int lengthFieldPosition);

    void setLengthFieldSize(int lengthFieldSize);

    void setRightJustification(boolean isRightJustification);
}
