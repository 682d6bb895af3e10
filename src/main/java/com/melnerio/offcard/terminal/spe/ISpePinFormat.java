package com.melnerio.offcard.terminal.spe;

/**
 * Describes the SPE's PIN format (e.g. BCD, binary, bias) for verify or modify 
 * PIN operations. 
 */

public interface ISpePinFormat
{
    /**
     * @return Position of the PIN block.
     */
    int getBlockPosition();

    /**
     * @return Size of the PIN block.
     */
    int getBlockSize();

    /**
     * @return digit encoding (BCD, binary, ASCII)
     */
    SpePinDigitEncoding getDigitEncoding();

    /**
     * @return Position of the length field.
     */
    int getLengthFieldPosition();

    /**
     * @return Size of the length field.
     */
    int getLengthFieldSize();

    /**
     * @return true, if the PIN is justified on the right side of the PIN block else
     * false.
     */
    boolean isRightJustification();
}
