// Stand-in for the IFDSIM simulator's client API (not served): a test card of IFDSIM's own.
package com.melnerio.ifdsim.api;

/**
 * A test card; like a {@link Card} it sits in a terminal.
 */
public class TestCard {
    public Terminal terminal;
}
