// Stand-in for the IFDSIM simulator's client API (not served): a card reached over the network.
package com.melnerio.ifdsim.api;

/**
 * A virtual card: a card reached over the network.
 */
public class NetworkCard extends Card {

    NetworkCard(IfdsimInstance instance, String address) {
        super(instance, address);
    }
}
