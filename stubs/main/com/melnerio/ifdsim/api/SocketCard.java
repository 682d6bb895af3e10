// Stand-in for the IFDSIM simulator's client API (not served): a card reached over a socket.
package com.melnerio.ifdsim.api;

/**
 * A virtual card: a card reached over a socket.
 */
public class SocketCard extends Card {

    SocketCard(IfdsimInstance instance, String address) {
        super(instance, address);
    }
}
