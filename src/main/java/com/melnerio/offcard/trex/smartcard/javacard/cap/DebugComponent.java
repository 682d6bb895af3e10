package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * Represents a DEBUG component in CAP files.
 * <p>
 * A DEBUG component contains ancillary information that associates CAP file
 * components with their original source files. Specific handling of DEBUG
 * components is implementation defined. DEBUG components are, in general,
 * used to support the on-card debugging of Applets. An implementation of
 * the Off-Card Verifier may choose to ignore DEBUG components in a CAP file.
 * </p>
 */
public final class DebugComponent extends Component {

    /**
     * The nine-byte component AID carried by JC 2.1 debug components; DirectoryComponent also
     * matches it to find the debug entry.
     */
    static final byte[] JC21_DEBUG_COMPONENT_AID = { (byte) 0xA0, 0x00, 0x00, 0x00, 0x62, 0x03, 0x05, 0x01, 0x01 };

    private final String[] strings;
    private final String packageName;

    DebugComponent(byte[] data, Version version) {
        super(data, version);
        int start = 0;
        if (data[0] == (byte) 0xDB /* 2.1 */) {
            // skip package component's component AID (only appears in JC 2.1 Debug components)
            if (getUnsignedByte(0) != JC21_DEBUG_COMPONENT_AID.length) {
                // AID length does not match length of 2.1 component AID
                throw new ComponentCorruptException("debug component's component AID has incorrect length (is " + getUnsignedByte(0) + ", should be " + JC21_DEBUG_COMPONENT_AID.length + ')');
            }
            if (!Arrays.equals(getBytes(1, JC21_DEBUG_COMPONENT_AID.length), JC21_DEBUG_COMPONENT_AID)) {
                // AID does not match 2.1 component AID
                throw new ComponentCorruptException("debug component's component AID " + StringUtil.toHexString(getBytes(1, JC21_DEBUG_COMPONENT_AID.length), 2) + " is not " + StringUtil.toHexString(JC21_DEBUG_COMPONENT_AID, 2));
            }
            // The string table starts after the prefix: 3 bytes plus the 9-byte AID, so at offset
            // 12.
            start = 3 + JC21_DEBUG_COMPONENT_AID.length;
        }
        try {
            // The table is a two-byte count followed by strings, each a two-byte length and that
            // many UTF-8 bytes; a 5-byte string advances start by 7.
            strings = new String[getUnsignedShort(start)];
            start += 2; // skip number of strings
            for (int i = 0; i < strings.length; i++) {
                strings[i] = getUTF8(start);
                start += getUnsignedShort(start) + 2; // skip length field and string bytes
            }
        } catch (IOException e) {
            // Wrapped so callers see the unchecked corruption exception instead of IOException.
            throw new ComponentCorruptException("debug component's string table is corrupt", e);
        }
        // The two bytes after the table are an index into it; an index at or beyond the count
        // throws ArrayIndexOutOfBoundsException.
        packageName = strings[getUnsignedShort(start)];
    }

    public final String getPackageName() {
        return packageName;
    }
}
