package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * This class encapsulates the implicit selection parameter, which determines on which interfaces
 * (contacted or contactless) and on which logical channel an application is implicitly selected.
 */
public class ImplicitSelectionParameter implements ByteSequence {

    /**
     * RF protocol information based channel selection.
     */
    public static final int RF_PROTOCOL_INFORMATION_BASED = 0x1F;
    /**
     * The implicit selection parameter value.
     */
    byte parameter;

    /**
     * Instantiates an ImplicitSelectionParameter object.
     *
     * @param contactless whether implicit selection applies on the contactless interface
     * @param contacted whether implicit selection applies on the contacted interface
     * @param logicalChannel either 31 for RF protocol information based selection (contactless only)
     *      or a logical channel from 0 to 19 inclusively
     */
    public ImplicitSelectionParameter(boolean contactless, boolean contacted, int logicalChannel) {
        // Channel 31 requires contactless on and contacted off. For example, (true, true, 31) is
        // rejected.
        if ((logicalChannel == RF_PROTOCOL_INFORMATION_BASED) && (!contactless || contacted)) {
            throw new IllegalArgumentException(
                    "RF protocol information based selection only allowed for contactless");
        }
        // Channels 20 through 30 are rejected, as are negatives. 31 passed the check above.
        if ((logicalChannel != RF_PROTOCOL_INFORMATION_BASED)
                && ((logicalChannel < 0) || (logicalChannel > 19))) {
            throw new IllegalArgumentException("logicalChannel=" + logicalChannel
                    + " not in [0..19]");
        }
        // Bit 8 (0x80) is contactless, bit 7 (0x40) is contacted, and the low five bits hold the
        // channel. Bit 6 is always 0. Examples: both interfaces on channel 2 give 0xC2, and
        // contactless with RF-based selection gives 0x9F.
        this.parameter = (byte) ((contactless ? 0x80 : 0x00) | (contacted ? 0x40 : 0x00)
                | (logicalChannel & 0x1F));
    }

    /**
     * Checks whether implicit selection applies on the contactless interface.
     *
     * @return {@code true} if implicit selection applies on the contactless interface; {@code false}
     *      otherwise
     */
    public boolean getSelectOnContactless() {
        return (parameter & 0x80) != 0;
    }

    /**
     * Sets whether implicit selection applies on the contactless interface. Disabling it resets an RF
     * protocol information based selection to logical channel 0.
     *
     * @param contactless {@code true} if implicit selection applies on the contactless interface;
     *      {@code false} otherwise
     */
    public void setSelectOnContactless(boolean contactless) {
        // Clears the bit before setting it. Turning contactless off also drops channel 31 to 0,
        // since channel 31 is only valid with contactless.
        this.parameter &= ~0x80;
        if (contactless) {
            parameter |= 0x80;
        } else if ((parameter & 0x1F) == RF_PROTOCOL_INFORMATION_BASED) {
            parameter &= ~0x1F;
        }
    }

    /**
     * Checks whether implicit selection applies on the contacted interface.
     *
     * @return {@code true} if implicit selection applies on the contacted interface; {@code false}
     *      otherwise
     */
    public boolean getSelectOnContacted() {
        return (parameter & 0x40) != 0;
    }

    /**
     * Sets whether implicit selection applies on the contacted interface. Enabling it resets an RF
     * protocol information based selection to logical channel 0.
     *
     * @param contacted {@code true} if implicit selection applies on the contacted interface;
     *      {@code false} otherwise
     */
    public void setSelectOnContacted(boolean contacted) {
        // Turning contacted on drops channel 31 to 0, keeping the rule that RF-based selection
        // excludes the contacted interface.
        this.parameter &= ~0x40;
        if (contacted) {
            this.parameter |= 0x40;
            if ((parameter & 0x1F) == RF_PROTOCOL_INFORMATION_BASED) {
                parameter &= ~0x1F;
            }
        }
    }

    /**
     * Gets the logical channel, or 31 for RF protocol information based selection.
     *
     * @return the logical channel, or 31 for RF protocol information based selection
     */
    public int getLogicalChannel() {
        // Masking removes the sign extension of the byte, so the result is 0 to 31.
        return (parameter & 0x001F);
    }

    /**
     * Sets the logical channel, or 31 for RF protocol information based selection.
     *
     * @param logicalChannel either 31 for RF protocol information based selection (contactless only)
     *      or a logical channel from 0 to 19 inclusively
     */
    public void setLogicalChannel(int logicalChannel) {
        // The 0xC0 mask equals 0x80 only when contactless is set and contacted is clear, the sole
        // state that allows channel 31.
        if ((logicalChannel == RF_PROTOCOL_INFORMATION_BASED)
                && ((parameter & 0xC0) != 0x80)) {
            throw new IllegalArgumentException(
                    "RF protocol information based selection only allowed for contactless");
        }
        if ((logicalChannel != RF_PROTOCOL_INFORMATION_BASED)
                && ((logicalChannel < 0) || (logicalChannel > 19))) {
            throw new IllegalArgumentException("logicalChannel=" + logicalChannel
                    + " not in [0..19]");
        }
        // Clears the old channel bits before writing the new ones, leaving the interface bits
        // untouched.
        this.parameter &= ~0x1F;
        this.parameter |= (logicalChannel & 0x1F);
    }

    @Override
    public byte[] toByteArray() {
        return new byte[] {parameter};
    }

    @Override
    public int getLength() {
        return 1;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("ImplicitSelectionParameter[");
        final int logicalChannel = getLogicalChannel();
        if (getSelectOnContactless()) {
            result.append("Contactless I/O, ");
        }
        if (getSelectOnContacted()) {
            result.append("Contacted I/O, ");
        }
        result.append(logicalChannel == RF_PROTOCOL_INFORMATION_BASED ? "RF protocol information based" : logicalChannel);
        return result.toString();
    }
}
