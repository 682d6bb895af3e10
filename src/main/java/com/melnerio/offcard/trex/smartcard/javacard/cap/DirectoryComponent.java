package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

import java.util.Arrays;

/**
 * Represents a DIRECTORY component in CAP files.
 * <p>
 * A CAP file's directory component contains access information for the CAP file,
 * the specific sizes of every component within the CAP file and size information
 * about the imported packages the CAP files depends on.
 * </p>
 */
public final class DirectoryComponent extends Component {

    /**
     * Both flags start false, so by default toByteArray emits the stored bytes unchanged behind
     * the header.
     */
    private boolean adjustDescriptor;
    private boolean adjustDebug = false;

    DirectoryComponent(byte[] data, Version version) {
        super(data, version);
        adjustDescriptor = false;
    }

    /**
     * Sets whether the size information of the descriptor component and the debug component should
     * be kept in this directory component when calling <code>toByteArray</code>.
     * @param descriptor true if this directory component should hold the <code>descriptor_component_size</code> field of the descriptor component; false if it is cleared
     * @param debug true if this directory component should hold the size information of the debug component; false if it is removed
     */
    public void setAdjustSizes(boolean descriptor, boolean debug) {
        // Flags are stored inverted: passing true means keep the size, so the matching adjust flag
        // becomes false.
        adjustDescriptor = !descriptor;
        adjustDebug = !debug;
    }

    @Override
    public final byte[] toByteArray() {
        final int dataLength = data.length;
        byte[] array = new byte[dataLength + 3];
        array[0] = tag;
        // The length is written as two big-endian bytes; 300 data bytes give 0x01, 0x2C.
        array[1] = (byte) (dataLength >> 8);
        array[2] = (byte) dataLength;
        System.arraycopy(data, 0, array, 3, dataLength);
        // Array offsets 23 and 24 hold descriptor_component_size; it is cleared only when both
        // bytes exist.
        if (adjustDescriptor && (array.length > 24 /* 3 + 21 */)) {
            array[23] = 0;
            array[24] = 0;
        }
        if (adjustDebug) {
            if (version.isCompatibleWith(Version.JAVA_CARD_2_2)) {
                // JC 2.2 DIRECTORY component: debug size field is at index 25 in array
                if (array.length > 26) {
                    array[25] = 0;
                    array[26] = 0;
                }
            } else if (version.equals(Version.JAVA_CARD_2_1)) {
                // JC 2.1 DIRECTORY component: search the component entries for the debug component
                if (array.length > 33) {
                    // In JC 2.1 the entry count is at array offset 33, and entries follow from 34,
                    // each a tag, two-byte size, AID length and AID.
                    int counter = array[33] & 0xFF;
                    int i = 34;
                    for (int j = 0; j < counter; j++) {
                        if (array[i] == /* DebugComponentTag */ (byte) 0xDB && array[i + 3] == DebugComponent.JC21_DEBUG_COMPONENT_AID.length && Arrays.equals(getBytes(i + 1, DebugComponent.JC21_DEBUG_COMPONENT_AID.length), DebugComponent.JC21_DEBUG_COMPONENT_AID)) {
                            // this is the Debug component: remove it from array
                            int debugComponentSize = 1 + 2 /* LENGTH */ + 1 /* AID LENGTH */ + DebugComponent.JC21_DEBUG_COMPONENT_AID.length;
                            // A debug entry takes 1 + 2 + 1 + 9 = 13 bytes; the array is shortened
                            // by that and the tail shifted left over it.
                            byte[] src = array;
                            array = Arrays.copyOf(array, array.length - debugComponentSize);
                            System.arraycopy(src, i + debugComponentSize, array, i, src.length - (i + debugComponentSize));
                            array[33]--; // decrement number of components
                            // The new size goes into the header and the directory's own slot at
                            // offsets 5 and 6; 60 data bytes become 47.
                            int directoryComponentSize = dataLength - debugComponentSize;
                            array[1] = (byte) (directoryComponentSize >> 8); // adjust component size...
                            array[2] = (byte) (directoryComponentSize /* & 0xFF */);
                            array[5] = (byte) (directoryComponentSize >> 8); // ... and the directory entry in component_sizes
                            array[6] = (byte) (directoryComponentSize /* & 0xFF */);
                            // Only the first matching entry is removed.
                            break;
                        } else {
                            // move to next component
                            i += 1 /* TAG */ + 2 /* LENGTH */ + 1 /* AID LENGTH */ + array[i + 3];
                        }
                    }
                }
            }
        }
        return array;
    }

    @Override
    public final int getLength() {
        // Must match what toByteArray returns; only JC 2.1 debug removal changes the length, since
        // zeroing fields keeps it.
        int length = data.length + 3 /* TAG + LENGTH */;
        if (adjustDebug && version.equals(Version.JAVA_CARD_2_1) && data.length > 30) {
            // JC 2.1 DIRECTORY component: search the component entries for the debug component
            int counter = data[30] & 0xFF;
            // Same layout as toByteArray, with data offsets three lower: count at 30, entries from
            // 31.
            int i = 31;
            for (int j = 0; j < counter; j++) {
                if (data[i] == /* DebugComponentTag */ (byte) 0xDB && data[i + 3] == DebugComponent.JC21_DEBUG_COMPONENT_AID.length && Arrays.equals(getBytes(i + 4, DebugComponent.JC21_DEBUG_COMPONENT_AID.length), DebugComponent.JC21_DEBUG_COMPONENT_AID)) {
                    // this is the Debug component: remove it from array
                    int debugComponentSize = 1 + 2 /* LENGTH */ + 1 /* AID LENGTH */ + DebugComponent.JC21_DEBUG_COMPONENT_AID.length;
                    length -= debugComponentSize;
                    break;
                } else {
                    // move to next component
                    i += 1 /* TAG */ + 2 /* LENGTH */ + 1 /* AID LENGTH */ + data[i + 3];
                }
            }
        }
        return length;
    }
}
