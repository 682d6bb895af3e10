// Stand-in for the IFDSIM simulator's client API (not served): an activation sequence of a contact card.
package com.melnerio.ifdsim.api;

/**
 * An activation sequence of an {@link Iso7816Card}.
 */
public class Sequence {

    final int number;

    /** Time to wait for the ATR, in clock cycles. */
    public int atrWaitingTime = 40000;

    Sequence(int number) {
        this.number = number;
    }
}
