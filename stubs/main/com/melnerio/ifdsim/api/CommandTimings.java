// Stand-in for the IFDSIM simulator's client API (not served): timings of one exchange.
package com.melnerio.ifdsim.api;

/**
 * Timings of the last exchange with a card, in microseconds.
 */
public class CommandTimings {
    public int sendingTime;
    public int workingTime;
    public int receivingTime;
}
