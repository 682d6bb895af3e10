/*
 * Header component whose constructor rejects info without the magic number. Its getters read fixed
 * offsets of the info: CAP file version at 4–5, package version at 7–8, then the AID length at 9
 * followed by the AID and an optional length-prefixed package name.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.javacard.Version;

import java.nio.charset.StandardCharsets;

/**
 * Represents a HEADER component in CAP files.
 * <p>
 * A header component holds the magic number 0xDECAFFED, the CAP file version, flags and the
 * package information (version and AID) and, since Java Card 2.2, the package name.
 * </p>
 */
public final class HeaderComponent extends Component {

    private static final int MAGIC = 0xDECAFFED;

    HeaderComponent(byte[] data, Version version) {
        super(data, version);
        // Ten bytes make every fixed offset up to the AID length at 9 readable. The two shorts
        // rebuild the first four bytes, e.g. DE CA FF ED give 0xDECAFFED.
        if (this.data.length < 10 || ((getUnsignedShort(0) << 16) | getUnsignedShort(2)) != MAGIC) {
            throw new ComponentCorruptException("header component does not start with magic number DECAFFED");
        }
    }

    public Version getCAPFileVersion() {
        // Minor is stored before major, e.g. info bytes 01 02 at offsets 4 and 5 give 2.1.
        return new Version(getUnsignedByte(5), getUnsignedByte(4));
    }

    public Version getPackageVersion() {
        return new Version(getUnsignedByte(8), getUnsignedByte(7));
    }

    public AID getAID() {
        return new AID(data, 9);
    }

    /**
     * Returns the package name (internal form), or null if the header has none (before Java Card
     * 2.2).
     */
    public String getPackageName() {
        // With an AID of 5 bytes, the name length is at 15 and the name starts at 16.
        int offset = 10 + getUnsignedByte(9);
        if (offset >= data.length || getUnsignedByte(offset) == 0) {
            return null;
        }
        return new String(getBytes(offset + 1, getUnsignedByte(offset)), StandardCharsets.UTF_8);
    }
}
