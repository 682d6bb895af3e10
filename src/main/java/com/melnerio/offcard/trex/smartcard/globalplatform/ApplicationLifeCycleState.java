package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * Summarizes the <b>interoperable</b> application life cycle state bits.
 *
 */
public enum ApplicationLifeCycleState implements ByteSequence {
    /** bits 1 and 2 are set */
    INSTALLED(0x03),
    /** bits 1 - 3 are set */
    SELECTABLE(0x07),
    /** bits 1 - 4 are set */
    PERSONALIZED(0x0F),
    /** bit 8 is set */
    LOCKED(0x80),
    /** bit 8 is cleared */
    UNLOCKED(0x7F);

    private final int stateBits;

    private ApplicationLifeCycleState(final int bits) {
        // The mask keeps the value within 0..255, so the byte cast in toByteArray loses nothing.
        stateBits = bits & 0xFF;
    }

    /**
     * Returns the set of state bits attached to the enumeration constant.
     * <p>
     * Note that the bits straight correspond to the defined application life cycle state bits with one exception:
     * {@link #UNLOCKED} attaches all bits but bit 8, i.e. this method returns <code>0x7F</code> when invoked on
     * instances representing {@link #UNLOCKED}.
     * </p>
     *
     * @return the state bits
     */
    public final int getBits() {
        return stateBits;
    }

    /**
     * Returns a byte array containing the application life cycle state bits as its single element.
     */
    @Override
    public final byte[] toByteArray() {
        return new byte[]{(byte) stateBits};
    }

    /**
     * Returns <code>1</code>.
     */
    @Override
    public final int getLength() {
        return 1;
    }

    /**
     * Returns the enumeration constant matching the set of application life cycle state bits given.
     * <p>
     * Note that, in fact, there can be bit combinations not matching a value of the enumeration type, this method naively
     * ANDs the bitsToCheck with the constant's state bits and strives for the closest match.
     * </p>
     *
     * @param bitsToCheck
     * @param allowPersonalized whether to search for {@link #PERSONALIZED} or {@link #SELECTABLE} on nearly equal match
     * @return the closest matching state
     */
    public static ApplicationLifeCycleState getClosestMatchingState(final int bitsToCheck, final boolean allowPersonalized) {
        // UNLOCKED is the fallback when no pattern matches. Each later check overrides the earlier
        // ones, so the order sets priority and LOCKED beats everything. Examples: 0x8F gives
        // LOCKED; 0x0F gives SELECTABLE unless allowPersonalized is true; 0x01 gives UNLOCKED.
        ApplicationLifeCycleState result = UNLOCKED;
        if ((bitsToCheck & 0x3) == 0x3) {
            // bits 1-2 set
            result = INSTALLED;
        }
        if ((bitsToCheck & 0x7) == 0x7) {
            // bits 1-3 set
            result = SELECTABLE;
        }
        if (allowPersonalized && (bitsToCheck & 0xF) == 0xF) {
            // bits 1-4 set
            result = PERSONALIZED;
        }
        if ((bitsToCheck & 0x80) == 0x80) {
            // bit 8 set
            result = LOCKED;
        }
        return result;
    }

    /**
     * Checks whether the set of application life cycle state bits given has constant set.
     * <p>
     * Note that {@link #UNLOCKED} is the only exception: the logic of this state is simply reverse to the others, so
     * this method returns <code>true</code> when invoked on instances representing {@link #UNLOCKED} and bit 8 of the
     * set of application life cycle state bits to check cleared.
     * </p>
     *
     * @param bitsToCheck
     * @param state
     * @return whether the state is set
     */
    public static boolean hasState(final int bitsToCheck, final ApplicationLifeCycleState state) {
        final int b = state.stateBits;
        // UNLOCKED tests only that bit 8 is clear; applying its 0x7F bits as a mask would wrongly
        // require all seven low bits. For the other states, any superset matches, e.g.
        // hasState(0x0F, SELECTABLE) is true.
        return state == UNLOCKED ? ((bitsToCheck & 0x80) == 0) : ((bitsToCheck & b) == b);
    }
}
