package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * Toolkit Application Reference (TAR), a 3 byte identifier of a toolkit application.
 */
public class TAR implements ByteSequence
{
    /** TAR of the issuer security domain, compact format. */
    public static final TAR ISSUER_SECURITY_DOMAIN_COMPACT = new TAR(0x000000);
    /** TAR of the issuer security domain, expanded automatic format. */
    public static final TAR ISSUER_SECURITY_DOMAIN_EXPANDED_AUTOMATIC = new TAR(0xB20100);
    /** Smart Card Web Server TAR. */
    public static final TAR SCWS = new TAR(0xB20101);
    /** TAR of the SCWS Administrative Agent Application. */
    public static final TAR SCWS_ADMINISTRATIVE_AGENT_APPLICATION = new TAR(0xB20102);
    /** TAR of the Multiplexing Application. */
    public static final TAR MULTIPLEXING_APPLICATION = new TAR(0xB20200);
    /** TAR of the Controlling Authority Security Domain. */
    public static final TAR CONTROLLING_AUTHORITY_SECURITY_DOMAIN = new TAR(0xB20201);
    /** TAR of OMA Broadcast. */
    public static final TAR OMA_BCAST = new TAR(0xB20202);

    /** The TAR bytes (big endian) */
    private final int tar;

    /**
     * Create a new TAR.
     *
     * @param tar
     *            the TAR value; must be at most 3 bytes; first (big) byte first
     * @throws NullPointerException
     *             if {@code tar} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code tar} has more than 3 bytes
     */
    @NotLogged
    public TAR(final byte[] tar)
    {
        switch (tar.length)
        {
            // An empty array yields TAR 0, which equals ISSUER_SECURITY_DOMAIN_COMPACT.
            case 0:
                this.tar = 0;
                break;
            case 1:
                this.tar = (tar[0] & 0xFF);
                break;
            case 2:
                // The mask drops sign extension of the high byte. For example, {0x80, 0x01} gives
                // 0x008001.
                this.tar = (tar[0] << 8) & 0x00FF00 | (tar[1] & 0x0000FF);
                break;
            case 3:
                // Each byte is masked after shifting because Java sign-extends bytes. For example,
                // {0xB2, 0x01, 0x00} gives 0xB20100. Without the mask, 0xB2 << 16 would give
                // 0xFFB20000.
                this.tar = (tar[0] << 16) & 0xFF0000 | (tar[1] << 8) & 0x00FF00 | (tar[2] & 0x0000FF);
                break;
            default:
                throw new IllegalArgumentException(StringUtil.toHexString(tar, 2) + " is too large (may have at most 3 bytes)");
        }
    }

    /**
     * Copy Constructor.
     *
     * @param tar
     *            tar to be copied
     * @throws NullPointerException
     *             if {@code tar} is {@code null}
     */
    @NotLogged
    public TAR(final TAR tar)
    {
        this.tar = tar.tar;
    }

    /**
     * Create a new TAR.
     *
     * @param tar
     *            the TAR value; must be at most 3 bytes; first (big) byte first
     * @throws NullPointerException
     *             if {@code tar} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code tar} has more than 3 bytes
     */
    @NotLogged
    public TAR(final ByteSequence tar)
    {
        // The length rule is applied to the sequence's byte form.
        this(tar.toByteArray());
    }

    /**
     * Create a new TAR from a String Representation.
     *
     * @param tar
     *            the TAR value; must be at most 3 bytes; first (big) byte first; in hexadecimal
     *            representation
     * @throws NullPointerException
     *             if {@code tar} is {@code null}
     * @throws NumberFormatException
     *             if {@code tar} cannot be parsed to a byte array
     * @throws IllegalArgumentException
     *             if {@code tar} has more than 3 bytes
     */
    @NotLogged
    public TAR(final String tar)
    {
        this(StringUtil.parseByteArray(tar));
    }

    /**
     * Create a new TAR based on a part of a byte array.
     *
     * @param array
     *            the byte array which is the underlying TAR.
     * @param offset
     *            offset of first byte of the TAR in {@code array}
     * @param length
     *            length of the TAR within {@code array} in bytes
     * @throws NullPointerException
     *             if {@code array} is {@code null}
     * @throws IllegalArgumentException
     *             if {@code array} has more than 3 bytes
     */
    @NotLogged
    public TAR(final byte[] array, final int offset, final int length)
    {
        switch (length)
        {
            case 0:
                this.tar = 0;
                break;
            case 1:
                this.tar = (array[offset] & 0xFF);
                break;
            case 2:
                this.tar = (array[offset] << 8) & 0x00FF00 | (array[offset + 1] & 0xFF);
                break;
            case 3:
                this.tar = (array[offset] << 16) & 0xFF0000 | (array[offset + 1] << 8) & 0x00FF00 | (array[offset + 2] & 0xFF);
                break;
            default:
                // A negative length is reported first, before it can reach Arrays.copyOfRange for
                // the message.
                if (length < 0)
                {
                    throw new IllegalArgumentException("length (=" + length + ") may not be negative)");
                }
                throw new IllegalArgumentException(StringUtil.toHexString(Arrays.copyOfRange(array, offset, offset + length), 2)
                                                               + " is too large (may have at most 3 bytes)");
        }
    }

    /**
     * Create a new TAR based on a part of a byte array.
     *
     * @param array
     *            the byte array which is the underlying TAR.
     * @param offset
     *            offset of first byte of the TAR in {@code array}
     * @throws NullPointerException
     *             if {@code array} is {@code null}
     * @throws ArrayIndexOutOfBoundsException
     *             if {@code offset} does not deliver enough bytes
     * @see #TAR(byte[], int, int)
     */
    @NotLogged
    public TAR(final byte[] array, final int offset)
    {
        // Length is fixed at 3 bytes.
        this(array, offset, 3);
    }

    /**
     * Create a new TAR.
     *
     * @param tar
     *            the TAR value; must be at most 3 bytes; first (big) byte first
     * @throws IllegalArgumentException
     *             if {@code tar} has more than 3 bytes
     */
    @NotLogged
    public TAR(final int tar)
    {
        // Masking to 24 bits and comparing with the input rejects any bit above bit 23. For
        // example, 0x01000000 masks to 0 and -1 masks to 0xFFFFFF, so both throw.
        this.tar = tar & 0x00FFFFFF;
        if (this.tar != tar)
        {
            throw new IllegalArgumentException(StringUtil.toHexString(tar, 8) + " is too large (may have at most 3 bytes)");
        }
    }

    /**
     * Get the integer representation of this TAR.
     *
     * @return integer representation of this TAR; always between 0 and 2**24-1=16777215
     */
    @NotLogged
    public int asInt()
    {
        return this.tar;
    }

    /** {@inheritDoc} */
    @Final
    @NotLogged
    @Override
    public byte[] toByteArray()
    {
        // Output is always 3 bytes with leading zeros kept, so a TAR built from {0x05} serializes
        // as 00 00 05. Each cast keeps the low 8 bits.
        return new byte[]
            {
                (byte)(this.tar >> 16),
                (byte)(this.tar >> 8),
                (byte)this.tar
            };
    }

    /** {@inheritDoc} */
    @Final
    @NotLogged
    @Override
    public int getLength()
    {
        return 3;
    }

    @NotLogged
    @Override
    public boolean equals(final Object obj)
    {
        // Equality depends only on the 24-bit value, so a subclass instance with the same value
        // compares equal.
        return (obj instanceof TAR) && (this.tar == ((TAR)obj).tar);
    }

    @Override
    public final int hashCode()
    {
        // The value itself serves as hash; it is consistent with equals and collision-free over
        // the 24-bit range.
        return this.tar;
    }

    @Override
    public String toString()
    {
        // Six hex digits match the fixed 3-byte length, leading zeros included.
        return ClassUtil.getSimpleClassName(getClass()) + '[' + StringUtil.toHexString(this.tar, 6) + ']';
    }
}
