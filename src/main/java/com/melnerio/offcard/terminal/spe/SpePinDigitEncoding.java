/*
 * Closed set of three digit encodings, each pairing a numeric id (Binary 0, BCD 1, ASCII 2) with a
 * display name; the private constructor allows no other instances, so they compare by reference.
 */
package com.melnerio.offcard.terminal.spe;

public class SpePinDigitEncoding
{
    public static final SpePinDigitEncoding Ascii = new SpePinDigitEncoding(0x02, "ASCII");
    public static final SpePinDigitEncoding Bcd = new SpePinDigitEncoding(0x01, "BCD");
    public static final SpePinDigitEncoding Binary = new SpePinDigitEncoding(0x00, "Binary");

    private int _encoding;

    private String _name;

    private SpePinDigitEncoding(int encodingId, String name) {
        _encoding = encodingId;
        _name = name;
    }

    public int getEncoding() {
        return _encoding;
    }

    public String toString() {
        return _name;
    }

}
