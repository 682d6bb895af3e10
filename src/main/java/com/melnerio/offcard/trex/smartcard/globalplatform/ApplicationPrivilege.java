package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Summarizes the <b>interoperable</b> application privileges.
 *
 */
public enum ApplicationPrivilege implements ByteSequence {
    /** no privileges */
    NO_PRIVILEGES("<no privileges>", 0, 0xFFFFFF, -1),
    /** bit 8 of the first privilege byte */
    SECURITY_DOMAIN("Security Domain", 0x800000, 0x800000, 0),
    /** bits 8 and 7 of the first privilege byte set, bit 1 of the first privilege byte cleared */
    DAP_VERIFICATION("DAP Verification", 0xC00000, 0xC10000, 1),
    /** bits 8 and 6 of the first privilege byte */
    DELEGATED_MANAGEMENT("Delegated Management", 0xA00000, 0xA00000, 2),
    /** bit 5 of the first privilege byte */
    CARD_LOCK("Card Lock", 0x100000, 0x100000, 3),
    /** bit 4 of the first privilege byte */
    CARD_TERMINATE("Card Terminate", 0x080000, 0x080000, 4),
    /** bit 3 of the first privilege byte */
    DEFAULT_SELECTED("Default Selected", 0x040000, 0x040000, 5),
    /** bit 2 of the first privilege byte */
    CVM_MANAGEMENT("CVM Management", 0x020000, 0x020000, 6),
    /** bits 8, 7 and 1 of the first privilege byte */
    MANDATED_DAP_VERIFICATION("Mandated DAP Verification", 0xC10000, 0xC10000, 7),
    /** alias for {@link #DEFAULT_SELECTED} */
    CARD_RESET("Card Reset", 0x040000, 0x040000, 5),
    /** bit 8 of the second privilege byte */
    TRUSTED_PATH("Trusted Path", 0x008000, 0x008000, 8),
    /** bit 8 of the first and bit 7 of the second privilege byte */
    AUTHORIZED_MANAGEMENT("Authorized Management", 0x804000, 0x804000, 9),
    /** bit 6 of the second privilege byte */
    TOKEN_VERIFICATION("Token Verification", 0x002000, 0x002000, 10),
    /** bit 5 of the second privilege byte */
    GLOBAL_DELETE("Global Delete", 0x001000, 0x001000, 11),
    /** bit 4 of the second privilege byte */
    GLOBAL_LOCK("Global Lock", 0x000800, 0x000800, 12),
    /** bit 3 of the second privilege byte */
    GLOBAL_REGISTRY("Global Registry", 0x000400, 0x000400, 13),
    /** bit 2 of the second privilege byte */
    FINAL_APPLICATION("Final Application", 0x000200, 0x000200, 14),
    /** bit 1 of the second privilege byte */
    GLOBAL_SERVICE("Global Service", 0x000100, 0x000100, 15),
    /** bit 8 of the third privilege byte */
    RECEIPT_GENERATION("Receipt Generation", 0x000080, 0x000080, 16),
    /** bit 7 of the third privilege byte */
    GLOBAL_ACTIVATION("Global Activation", 0x000040, 0x000040, 17),
    /** alias for {@link #GLOBAL_ACTIVATION} */
    CIPHERED_LOAD_FILE_DATA_BLOCK("Ciphered Load File Data Block", 0x000040, 0x000040, 17),
    /** bit 6 of the third privilege byte */
    CONTACTLESS_ACTIVATION("Contactless Activation", 0x000020, 0x000020, 18),
    /** bit 5 of the third privilege byte */
    CONTACTLESS_SELF_ACTIVATION("Contactless Self-Activation", 0x000010, 0x000010, 19),
    /** alias for {@link #NO_PRIVILEGES}, causing conversion to 3-byte encoding */
    ENFORCE_3_BYTE_ENCODING("<enforce 3-byte-encoding>", 0x000000, 0xFFFFFF, -1);

    private final String privilegeName;
    /**
     * privilegeBits is a 24-bit value, byte1<<16 | byte2<<8 | byte3.
     */
    private final int privilegeBits;
    /**
     * A privilege matches when (bits & mask) == privilegeBits. DAP_VERIFICATION's mask includes
     * bit 1, so 0xC1 reports MANDATED_DAP_VERIFICATION but not DAP_VERIFICATION. A full mask with
     * zero bits (NO_PRIVILEGES) matches only all-clear input.
     */
    private final int privilegeMask;
    /**
     * Aliases share a number, and number 17 also shares its bits. -1 marks entries that are
     * excluded from decode and from the number lookup.
     */
    private final int privilegeNumber;

    private ApplicationPrivilege(final String privilegeName, final int privilegeBits, final int privilegeMask,
            final int privilegeNumber) {
        this.privilegeName = privilegeName;
        this.privilegeBits = privilegeBits;
        this.privilegeMask = privilegeMask;
        this.privilegeNumber = privilegeNumber;
    }

    /**
     * Returns the number carried by the enumeration element or -1 if this element has no number.
     */
    public int getPrivilegeNumber() {
        return privilegeNumber;
    }

    /**
     * Returns the bit field of this enumeration constant encoded in one or three bytes.
     *
     * @return a byte array representing the application privilege bits
     */
    @Override
    public final byte[] toByteArray() {
        return toByteArray(privilegeBits, false);
    }

    /**
     * Returns the number of bytes the application privilege bits have when encoded in the bit field representation of
     * this enumeration constant - i.e. one or three.
     *
     * @return <code>1</code> or <code>3</code>
     */
    @Override
    public final int getLength() {
        // The result is one byte when every set bit lies in the first privilege byte.
        // SECURITY_DOMAIN (0x800000) gives 1, while TRUSTED_PATH (0x008000) gives 3.
        // ENFORCE_3_BYTE_ENCODING itself also gives 1; it only forces three bytes through encode.
        return (privilegeBits & 0xFF0000) == privilegeBits ? 1 : 3;
    }

    /**
     * Returns a human-readable representation.
     */
    @Override
    public final String toString() {
        return privilegeName;
    }

    /**
     * Converts the given array of enumeration elements to a bit field representation, i.e. generates one byte if all
     * application privileges only have bits in the first byte of the application privilege bits set and three bytes
     * otherwise.
     * <p>
     * Use the special element {@link #ENFORCE_3_BYTE_ENCODING} to enforce three byte encoding.
     * </p>
     *
     * @param appPrivileges elements defining the application privileges to set
     * @return a byte array representing the application privilege bits
     */
    public static byte[] encode(final ApplicationPrivilege... appPrivileges) {
        int bits = 0;
        boolean enforce3ByteEncoding = false;
        // A null or empty argument yields the single byte {0x00}. ENFORCE_3_BYTE_ENCODING
        // contributes no bits. Example: SECURITY_DOMAIN plus TRUSTED_PATH gives 0x808000, encoded
        // as {0x80, 0x80, 0x00}.
        if (appPrivileges != null) {
            for (final ApplicationPrivilege privilege : appPrivileges) {
                if (privilege == ENFORCE_3_BYTE_ENCODING) {
                    enforce3ByteEncoding = true;
                } else {
                    bits |= privilege.privilegeBits;
                }
            }
        }
        return toByteArray(bits, enforce3ByteEncoding);
    }

    /**
     * Parses a byte field into a collection of enumeration constants representing application privileges.
     *
     * @param bitField Containing the application privilege bits encoded in one, two or three bytes
     * @return The collection of {@link ApplicationPrivilege} instances where the corresponding bits are set
     */
    public static ApplicationPrivilege[] decode(final byte[] bitField) {
        final ArrayList<ApplicationPrivilege> result = new ArrayList<ApplicationPrivilege>();

        // Missing trailing bytes count as zero, so {0x80} becomes 0x800000.
        final int bits = toBitField(bitField);

        // we have to check all elements
        for (final ApplicationPrivilege p : values()) {
            // Aliases with identical bits both appear, so 0x04 in the first byte yields
            // DEFAULT_SELECTED and CARD_RESET. Overlapping entries are also listed together, e.g.
            // AUTHORIZED_MANAGEMENT implies SECURITY_DOMAIN.
            if (p != NO_PRIVILEGES && p != ENFORCE_3_BYTE_ENCODING && (bits & p.privilegeMask) == p.privilegeBits) {
                // if no privilege bits are set, we will not arrive here
                result.add(p);
            }
        }
        return result.toArray(new ApplicationPrivilege[result.size()]);
    }

    /**
     * Checks whether a byte field has the given application privilege set.
     *
     * @param bitField Containing the application privilege bits encoded in one, two or three bytes
     * @param privilege The privilege to test
     * @return <code>true</code> The privilege was found
     */
    public static boolean hasPrivilege(final byte[] bitField, final ApplicationPrivilege privilege) {
        final int bits = toBitField(bitField);
        return (bits & privilege.privilegeMask) == privilege.privilegeBits;
    }

    /**
     * Checks whether a byte field has all of the given application privileges set.
     *
     * @param bitField Containing the application privilege bits encoded in one, two or three bytes
     * @param privileges The privileges to test
     * @return <code>true</code> All of the privileges were found
     */
    public static boolean hasPrivileges(final byte[] bitField, final ApplicationPrivilege... privileges) {
        boolean hasAll = true;
        final int bits = toBitField(bitField);
        if (privileges != null) {
            for (final ApplicationPrivilege p : privileges) {
                // A null or empty privilege list yields true.
                hasAll &= (bits & p.privilegeMask) == p.privilegeBits;
            }
        }
        return hasAll;
    }

    /**
     * This cache is built lazily and accessed only inside the synchronized getPrivileges.
     */
    private static ApplicationPrivilege[][] NUMBER2PRIVILEGE = null;

    /**
     * Returns privileges corresponding to the number supplied, the result may hold several for one number.
     *
     * @param privilegeNumber the number for which to find corresponding privileges
     */
    public static synchronized ApplicationPrivilege[] getPrivileges(final int privilegeNumber) {
        if (NUMBER2PRIVILEGE == null) {
            NUMBER2PRIVILEGE = new ApplicationPrivilege[0][];
            for (final ApplicationPrivilege p : values()) {
                if (p.privilegeNumber >= 0) {
                    if (p.privilegeNumber >= NUMBER2PRIVILEGE.length) {
                        // The array grows to the highest number plus one; each slot collects every
                        // constant carrying that number.
                        NUMBER2PRIVILEGE = Arrays.copyOf(NUMBER2PRIVILEGE, p.privilegeNumber + 1);
                    }
                    if (NUMBER2PRIVILEGE[p.privilegeNumber] == null) {
                        NUMBER2PRIVILEGE[p.privilegeNumber] = new ApplicationPrivilege[]{p};
                    } else {
                        NUMBER2PRIVILEGE[p.privilegeNumber] = Arrays.copyOf(NUMBER2PRIVILEGE[p.privilegeNumber],
                                NUMBER2PRIVILEGE[p.privilegeNumber].length + 1);
                        NUMBER2PRIVILEGE[p.privilegeNumber][NUMBER2PRIVILEGE[p.privilegeNumber].length - 1] = p;
                    }
                }
            }
        }
        try {
            // A copy is returned so callers cannot alter the cache. A negative or too-large number
            // throws IndexOutOfBoundsException, and an empty slot would throw
            // NullPointerException; both end in an empty array.
            return Arrays.copyOf(NUMBER2PRIVILEGE[privilegeNumber], NUMBER2PRIVILEGE[privilegeNumber].length);
        } catch (final IndexOutOfBoundsException x) {
            // no privilege for number, or number does not denote a defined privilege
        } catch (final NullPointerException x) {
            // no privilege for number, or number does not denote a defined privilege
        }
        return new ApplicationPrivilege[0];
    }

    /**
     * Converts a 3-byte application privilege field to a byte array, i.e. returns a one- or three-element array
     * depending on the specified application privileges and the value of the flag <code>enforce3ByteEncoding</code>.
     *
     * @param bitField the bit field encoding the application privilege bits
     * @param enforce3ByteEncoding whether to enforce a three byte encoding, even though <code>bits</code> can be encoded in fewer bytes
     * @return a byte array representing the application privilege bits
     */
    private static byte[] toByteArray(final int bitField, final boolean enforce3ByteEncoding) {
        byte[] result;
        // Only 24 bits are defined, so any bit in the top byte is rejected.
        if ((bitField & 0xFF000000) != 0) {
            throw new IllegalArgumentException("the sepcified value (" + bitField + ") has undefined bits set");
        }
        // The one-byte form keeps only the first privilege byte; that is lossless here because the
        // condition proves the lower bytes are zero.
        if ((bitField & 0xFF0000) == bitField && !enforce3ByteEncoding) {
            result = new byte[]{(byte) (bitField >> 16 & 0xFF)};
        } else {
            result = new byte[]{(byte) (bitField >> 16 & 0xFF), (byte) (bitField >> 8 & 0xFF),
                    (byte) (bitField & 0xFF)};
        }
        return result;
    }

    /**
     * Converts a byte array to a 3-byte application bit field.
     *
     * @param bitField the bit field encoding the application privilege bits
     * @return a bit field representing the application privilege bits
     */
    @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
    private static int toBitField(final byte[] bitField) {
        int bits = 0;
        // Fall-through assembles the bytes big-endian, so byte 0 is the highest: {0x80, 0x40}
        // gives 0x804000. A null array throws NullPointerException.
        switch (bitField.length) {
            case 3:
                // falls through to add the bits of the second byte
                bits = bitField[2] & 0xFF;
            case 2:
                // falls through to add the bits of the first byte
                bits |= (bitField[1] & 0xFF) << 8;
            case 1:
                bits |= (bitField[0] & 0xFF) << 16;
            case 0:
                // no bits set
                break;
            default:
                throw new IllegalArgumentException("cannot handle privileges encoded in more than three bytes: "
                        + LogUtil.toString(bitField));
        }
        return bits;
    }
}
