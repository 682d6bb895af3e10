// Stand-in for the IFDSIM simulator's client API (not served): protocol numbers of virtual cards.
package com.melnerio.ifdsim.api;

/**
 * Protocol numbers, looked up by name from the configuration.
 */
public final class Protocols {
    public static final int T0 = 0;
    public static final int T1 = 1;
    public static final int TYPE_A = 5;
    public static final int TYPE_B = 6;
    /** Card emulation over HCI. */
    public static final int CEM = 33;

    private Protocols() {
    }
}
