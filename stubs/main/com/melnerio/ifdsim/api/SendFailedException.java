// Stand-in for the IFDSIM simulator's client API (not served): a failed exchange with a virtual card.
package com.melnerio.ifdsim.api;

/**
 * Thrown when data could not be exchanged with a virtual card; error code 51 means the card is mute.
 */
public class SendFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SendFailedException(String message, int errorCode) {
        super(message + " (error " + errorCode + ')');
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
