// Stand-in for the IFDSIM simulator's client API (not served): a card with an oscilloscope probe.
package com.melnerio.ifdsim.api;

/**
 * A virtual card: a card with an oscilloscope probe.
 */
public class OsciCard extends Card {

    OsciCard(IfdsimInstance instance, String address) {
        super(instance, address);
    }
}
