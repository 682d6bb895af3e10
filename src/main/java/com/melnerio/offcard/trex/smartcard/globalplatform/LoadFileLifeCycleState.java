package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * The life cycle state of a Global Platform load file.
 * <p>
 * Each state instance exposes its "state bits" with {@link #getBits()}, which
 * can be checked against a state value with
 * {@link #hasState(int, LoadFileLifeCycleState)}.
 * {@link #getClosestMatchingState(int)} maps a state value to a state.
 * </p>
 */
public enum LoadFileLifeCycleState {

    /** The LOADED state. */
    LOADED(0x01);

    private final int stateBits;

    private LoadFileLifeCycleState(final int stateBits) {
        // Kept to the low 8 bits.
        this.stateBits = stateBits & 0xFF;
    }

    /**
     * Returns the "state bits" of the state.
     *
     * @return the "state bits" of the state
     */
    public final int getBits() {
        return stateBits;
    }

    /**
     * Matches the "state bits" to the detailed states.
     *
     * @param stateValue the life cycle state value of a load file
     * @return the closest life cycle state, or {@code null} if none matches
     */
    public static LoadFileLifeCycleState getClosestMatchingState(final int stateValue) {

        LoadFileLifeCycleState retVal = null;

        // Only bit 0x01 is tested, so any value with it set (for example 0x07) maps to LOADED. All
        // other values give null.
        if ((stateValue & 0x01) == 0x01) {
            retVal = LOADED;
        }

        return retVal;
    }

    /**
     * Tells if a certain state value has the specified state bits set.
     *
     * @param stateValue the life cycle state value of a load file
     * @param ls         the load file life cycle state to look for
     * @return {@code true}, if the state value has the specified state bits set
     */
    public static boolean hasState(final int stateValue, final LoadFileLifeCycleState ls) {

        final int sb = ls.stateBits;
        // Every bit of the state must be set, and extra bits are allowed. For example, 0x03 has
        // LOADED.
        return (stateValue & sb) == sb;
    }
}
