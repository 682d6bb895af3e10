// Stand-in for the IFDSIM simulator's client API (not served): the pipes of an HCI gate.
package com.melnerio.ifdsim.api;

/**
 * The pipes opened to a gate.
 */
public class HciPipeInfo {

    private final int firstPipe;

    HciPipeInfo(int firstPipe) {
        this.firstPipe = firstPipe;
    }

    public int getFirstPipeID() {
        return firstPipe;
    }
}
