package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * An Application Identifier (AID) as specified by the ISO/IEC 7816-5 standard.
 * It is a bit sequence uniquely identifying an application running on a card
 * according to the ISO/IEC 7816-5 standard.
 * <p>
 * The structure
 * of an AID is as follows: The first five bytes are called Registered
 * Application Provider Identifier (RID), all remaining bytes (maximum of 11 bytes)
 * are called Proprietary Application Identifier Extension (PIX). The maximum
 * length hence is 16 bytes.
 */
public class AID implements ByteSequence {

    private final byte[] aid;

    /**
     * Creates a new ISO/IEC 7816-4 AID from a byte array.
     * 
     * @param aid the byte array containing the AID. The first 5 bytes represent
     *            the RID in conformance with ISO/IEC 7816-5, the remaining bytes
     *            (all of them, if present) represent the PIX. May not be
     *            {@code null}.
     * @throws IllegalArgumentException if {@code aid} contains less than 5 or
     *             more than 16 elements.
     */
    @NotLogged
    public AID(final byte[] aid) {
        final int len = aid.length;

        if (len < 5) {
            throw new IllegalArgumentException(StringUtil.toHexString(aid, 2) + " is too short (must have at least 5 bytes)");
        }
        if (len > 16) {
            throw new IllegalArgumentException(StringUtil.toHexString(aid, 2) + " is too large (may have at most 16 bytes)");
        }

        // Defensive copy, so later changes to the caller's array do not alter this AID.
        this.aid = Arrays.copyOf(aid, len);
    }

    /**
     * Creates a new ISO/IEC 7816-4 AID from a RID and a PIX.
     * 
     * @param rid the byte array containing the RID. Must have exactly 5 bytes.
     *            May not be {@code null}.
     * @param pix the byte array containing the PIX, or {@code null} if omitted.
     *            Must otherwise contain at most 11 bytes.
     * @throws IllegalArgumentException if {@code rid} does not contain exactly 5
     *             or {@code pix} contains more than 11 bytes.
     */
    @NotLogged
    public AID(final byte[] rid, final byte[] pix) {
        // A null PIX yields a 5-byte AID made of the RID alone.
        final boolean havePIX = (pix != null);

        if (rid.length != 5) {
            throw new IllegalArgumentException("RID " + StringUtil.toHexString(rid, 2) + " has wrong length (must have exactly 5 bytes)");
        }
        if (havePIX && (pix.length > 11)) {
            throw new IllegalArgumentException("PIX " + StringUtil.toHexString(pix, 2) + " is too large (may have at most 11 bytes)");
        }

        final int len = rid.length + (havePIX ? pix.length : 0);
        // copyOf pads the RID with zeros up to the full length, and the PIX then overwrites that
        // tail. A 3-byte PIX gives length 8, with the PIX at indices 5 to 7.
        this.aid = Arrays.copyOf(rid, len);

        if (havePIX) {
            System.arraycopy(pix, 0, this.aid, 5, pix.length);
        }
    }

    /**
     * Creates a new ISO/IEC 7816-4 AID copying another AID.
     * 
     * @param aid the AID to copy. May not be {@code null}.
     */
    @NotLogged
    public AID(final AID aid) {
        // Shares the other AID's array rather than copying it; this holds only because no method
        // here writes to the array after construction and every accessor returns a copy.
        this.aid = aid.aid;
    }

    /**
     * Creates a new AID from the content of a {@link ByteSequence}.
     * 
     * @param byteSequence the {@link ByteSequence} from which to create the
     *                     AID. May not be {@code null}.
     */
    @NotLogged
    public AID(final ByteSequence byteSequence) {
        this(byteSequence.toByteArray());
    }

    /**
     * Creates a new ISO/IEC 7816-4 AID from the specified range of a byte array.
     * 
     * @param aid    the byte array containing the AID. The first 5 bytes represent
     *               the RID in conformance with ISO/IEC 7816-5, the remaining bytes
     *               (all of them, if present) represent the PIX. May not be {@code
     *               null}.
     * @param offset the offset of the first byte of the AID.
     * @param length the length of the AID.
     * @throws IllegalArgumentException if {@code length} is less than 5 or greater
     *                                  than 16.
     */
    @NotLogged
    public AID(final byte[] aid, final int offset, final int length) {
        this.aid = new byte[length];

        // Copies before validating so the exception message can show the offending bytes; a
        // negative length fails at allocation instead, and a range past the array end throws
        // IndexOutOfBoundsException.
        System.arraycopy(aid, offset, this.aid, 0, length);

        if (length < 5) {
            throw new IllegalArgumentException(StringUtil.toHexString(this.aid, 2) + " is too short (must have at least 5 bytes)");
        }
        if (length > 16) {
            throw new IllegalArgumentException(StringUtil.toHexString(this.aid, 2) + " is too large (may have at most 16 bytes)");
        }
    }

    /**
     * Creates a new ISO/IEC 7816-4 AID from a tagged byte array. The offset
     * denotes an index into {@code aid} which gives the length of the AID, while
     * the AID itself starts at index {@code offset + 1}.
     * 
     * @param aid    the tagged byte array containing the AID. The first 5 bytes
     *               represent the RID in conformance with ISO/IEC 7816-5, the
     *               remaining bytes (all of them, if present) represent the PIX.
     *               May not be {@code null}.
     * @param offset the offset of the tag (TL) indicating the length of the AID.
     * @throws IllegalArgumentException if the tagged {@code length} is less than 5
     *                                  or greater than 16.
     */
    @NotLogged
    public AID(final byte[] aid, final int offset) {
        // The length byte is signed, so values 0x80 to 0xFF become negative and new byte[length]
        // throws NegativeArraySizeException before the range check. For example, a length byte
        // 0x08 at offset 2 takes the AID from indices 3 to 10.
        this(aid, offset + 1, aid[offset]);
    }

    /**
     * Creates a new ISO/IEC 7816-4 AID from a string.
     * 
     * @param aid the string to convert. Must be in hexadecimal form (e.g.
     *            {@code "AABBCC"}). May not be {@code null}.
     * @throws IllegalArgumentException if {@code aid} contains less than 5 or
     *                                  more than 16 byte values.
     */
    @NotLogged
    public AID(final String aid) {
        this(StringUtil.parseByteArray(aid));
    }

    /**
     * Gets the RID part of this AID.
     * 
     * @return the 5 byte RID part of this AID.
     */
    @NotLogged
    public byte[] getRID() {
        return Arrays.copyOfRange(this.aid, 0, 5);
    }

    /**
     * Gets the PIX part of this AID.
     * 
     * @return the 0-11 byte PIX part of this AID.
     */
    @NotLogged
    public byte[] getPIX() {
        // An AID of exactly 5 bytes gives an empty array, never null.
        return Arrays.copyOfRange(this.aid, 5, this.aid.length);
    }

    @Override
    @NotLogged
    @Final
    public byte[] toByteArray() {
        return Arrays.copyOf(this.aid, this.aid.length);
    }

    @Override
    @NotLogged
    @Final
    public int getLength() {
        return this.aid.length;
    }

    @Override
    @NotLogged
    public boolean equals(final Object o) {
        // Any AID subclass with the same bytes compares equal, matching the final, byte-based
        // hashCode.
        return (o instanceof AID) && Arrays.equals(this.aid, ((AID) o).aid);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.aid);
    }

    @Override
    public String toString() {
        return ClassUtil.getSimpleClassName(getClass()) + StringUtil.toHexString(this.aid, 2);
    }
}
