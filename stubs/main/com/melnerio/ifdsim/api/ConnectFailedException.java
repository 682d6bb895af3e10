// Stand-in for the IFDSIM simulator's client API (not served): no IFDSIM process to connect to.
package com.melnerio.ifdsim.api;

/**
 * Thrown when no connection to an IFDSIM process can be made.
 */
public class ConnectFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
