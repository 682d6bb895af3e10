package com.melnerio.offcard.trex.smartcard.melnerio;

import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.globalplatform.GlobalPlatformCommandSet;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * Extension of {@link GlobalPlatformCommandSet} covering convenience methods for Java
 * cards.
 */
public class GDJavaCardCommandSet extends GlobalPlatformCommandSet {
    /**
     * Memory types addressed by the free space and watermark commands.
     */
    public enum MemoryType {
        /** persistent memory */
        MEMORY_PERSISTENT {
            // These values go out as P1 of the INS 0x38 memory commands. They are not consecutive,
            // so they must not be derived from ordinal().
            @Override
            public byte byteValue() {
                return 0x0;
            }

            @Override
            public String toString() {
                // toString is embedded in command names such as "GET FREE SPACE [persistent
                // memory]", so changing the text changes the logged command names.
                return "persistent memory";
            }
        },
        /** clear-on-deselect memory */
        MEMORY_CLEAR_ON_DESELECT {
            @Override
            public byte byteValue() {
                return 0x1;
            }

            @Override
            public String toString() {
                return "clear-on-deselect memory";
            }
        },
        /** clear-on-reset memory */
        MEMORY_CLEAR_ON_RESET {
            @Override
            public byte byteValue() {
                return 0x11;
            }

            @Override
            public String toString() {
                return "clear-on-reset memory";
            }
        },
        /** "high-update-activity" file memory */
        HIGH_UPDATE_ACTIVITY_FILES {
            @Override
            public byte byteValue() {
                return 0x22;
            }

            @Override
            public String toString() {
                return "high-update-activity file memory";
            }
        },
        /** special name to address all memory types */
        ALL_MEMORY_TYPES {
            @Override
            public byte byteValue() {
                // The cast is needed because 0xFF exceeds the signed byte range; the stored value
                // is -1.
                return (byte) 0xFF;
            }

            @Override
            public String toString() {
                return "all memory types";
            }
        };

        /** returns the byte value corresponding to this memory type */
        public abstract byte byteValue();
    }

    public @NotLogged
    GDJavaCardCommandSet() {
    }

    /**
     * Sends a custom command to the card which calls the ASSERTION INFO APDU.
     *
     * @param session the session to transmit the command on
     * @param p1 the P1 byte
     * @param p2 the P2 byte
     * @param le the expected response length
     * @return the card's response
     */
    public APDUResponse getAssertInfo(final APDUSession session, final @LogFormat(prefix = "P1=", format = Form.HEX_2_DIGIT) int p1,
                                   final @LogFormat(prefix = "P2=", format = Form.HEX_2_DIGIT) int p2, final @LogFormat(prefix = "LE=", format = Form.HEX_2_DIGIT) int le) {
        // Unlike the other commands here, the status word is not checked; the caller gets the raw
        // response.
        return session.transmit(new APDUCommand("GET ASSERTION INFO", 0x90, 0x5A, p1, p2, le));
    }

    /**
     * Sends a custom command to the card which calls a card function returning the size of free stack.
     *
     * @param session the session to transmit the command on
     * @return Returns the size of free stack (&gt;= 0)
     */
    public int getFreeStack(final APDUSession session) {
        // Le=2 covers one unsigned short, so the result lies in 0..65535.
        return session.transmit(new APDUCommand("DEBUG GET FREE STACK", 0x90, 0xC2, 0, 0, 2)).checkOK()
                .getDataShortUnsigned(0);
    }

    /**
     * Sends a custom command to the card which calls a card function "seeding" the stack.
     *
     * @param session the session to transmit the command on
     */
    public void seedStack(final APDUSession session) {
        // This is sent without Le; only the status word is checked.
        session.transmit(new APDUCommand("DEBUG SEED STACK", 0x90, 0xC0, 0, 0)).checkOK();
    }

    /**
     * Deletes all deletable card content.
     */
    public APDUResponse deleteAll(final APDUSession session) {
        // Besides 9000, the card must return exactly one data byte 0x00; any other data field
        // fails in checkDataField.
        return session.transmit(new APDUCommand("DELETE [all]", 0x80, 0xE4, 0, 0, 1, new byte[]{0x1E, 0x00})).checkOK()
                .checkDataField(new byte[]{0x00});
    }

    /**
     * Convenience method for GetFreeSpace, reporting the remaining capacity of the card for the given memory type.
     */
    public int getFreeSpace(final APDUSession session, final MemoryType memoryType) {
        // On INS 0x38, P2 selects the operation: 0 free space, 1 low watermark, 2 high watermark,
        // 3 reset both, 4 reset low, 5 reset high. Le=4 together with checkDataFieldLength(4)
        // guarantees the four bytes getDataInt reads.
        return session.transmit(new APDUCommand("GET FREE SPACE [" + memoryType + ']', 0x90, 0x38, memoryType.byteValue(),
                0,
                4)).checkOK().checkDataFieldLength(4).getDataInt(0);
    }

    /**
     * Convenience method for GetLowWatermark, reporting the free memory minimum state for the given memory type.
     */
    public int getLowWatermark(final APDUSession session, final MemoryType memoryType) {
        // P2=1 selects the low watermark; the four-byte check is the same as for free space.
        return session.transmit(new APDUCommand("GET LOW WATERMARK [" + memoryType + ']', 0x90, 0x38, memoryType.byteValue(),
                1,
                4)).checkOK().checkDataFieldLength(4).getDataInt(0);
    }

    /**
     * Convenience method for GetHighWatermark, reporting the free memory maximum state for the given memory type.
     */
    public int getHighWatermark(final APDUSession session, final MemoryType memoryType) {
        // P2=2 selects the high watermark.
        return session.transmit(new APDUCommand("GET HIGH WATERMARK [" + memoryType + ']', 0x90, 0x38, memoryType.byteValue(),
                2,
                4)).checkOK().checkDataFieldLength(4).getDataInt(0);
    }

    /**
     * Convenience method for ResetWatermark, resetting the maximum and the minimum borders of the available
     * memory for the given memory type.
     */
    public void resetWatermark(final APDUSession session, final MemoryType memoryType) {
        // Le is 0 because the reset operations (P2 3..5) return no data, only a status word.
        session.transmit(new APDUCommand("RESET WATERMARK [" + memoryType + ']', 0x90, 0x38, memoryType.byteValue(), 3,
                0)).checkOK();
    }

    /**
     * Convenience method resetting the minimum border of the available
     * memory for the given memory type.
     */
    public void resetLowWatermark(final APDUSession session, final MemoryType memoryType) {
        session.transmit(new APDUCommand("RESET LOW WATERMARK [" + memoryType + ']', 0x90, 0x38, memoryType.byteValue(),
                4,
                0)).checkOK();
    }

    /**
     * Convenience method resetting the maximum border of the available
     * memory for the given memory type.
     */
    public void resetHighWatermark(final APDUSession session, final MemoryType memoryType) {
        session.transmit(new APDUCommand("RESET HIGH WATERMARK [" + memoryType + ']', 0x90, 0x38, memoryType.byteValue(),
                5,
                0)).checkOK();
    }
}
