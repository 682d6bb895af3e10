package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * Indicates the card's life cycle state.
 */
public enum CardLifeCycleState implements ByteSequence {

    /**
     * The card life cycle state OP_READY.
     */
    OP_READY(0x01),

    /**
     * The card life cycle state INITIALIZED.
     */
    INITIALIZED(0x07),

    /**
     * The card life cycle state SECURED.
     */
    SECURED(0x0F),

    /**
     * The card life cycle state CARD_LOCKED.
     */
    CARD_LOCKED(0x7F),

    /**
     * The card life cycle state TERMINATED.
     */
    TERMINATED(0xFF);

    private final int stateBits;

    CardLifeCycleState(int stateBits) {
        // The mask keeps the stored bits in the range 0 to 255.
        this.stateBits = stateBits & 0xFF;
    }

    /**
     * Returns the bits which define this card life cycle state.
     */
    public final int getBits() {
        return stateBits;
    }

    @Override
    public final byte[] toByteArray() {
        return new byte[] {(byte) stateBits};
    }

    @Override
    public final int getLength() {
        return 1;
    }

    /**
     * Returns the card life cycle state constant with the most bits that are all set in the
     * parameter.
     *
     * @return the card life cycle state; {@code null} if none is found
     */
    public static CardLifeCycleState getClosestMatchingState(int bits) {
        // Checks run from fewest to most bits, so the last full match wins. Examples: 0x0F gives
        // SECURED, 0x83 gives OP_READY, and any even value gives null.
        CardLifeCycleState state = null;
        if ((bits & 0x01) == 0x01) {
            state = OP_READY;
        }
        if ((bits & 0x07) == 0x07) {
            state = CardLifeCycleState.INITIALIZED;
        }
        if ((bits & 0x0F) == 0x0F) {
            state = CardLifeCycleState.SECURED;
        }
        if ((bits & 0x7F) == 0x7F) {
            state = CardLifeCycleState.CARD_LOCKED;
        }
        if ((bits & 0xFF) == 0xFF) {
            state = CardLifeCycleState.TERMINATED;
        }
        return state;
    }
}
