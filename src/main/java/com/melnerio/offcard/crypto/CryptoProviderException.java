package com.melnerio.offcard.crypto;

/**
 * Unspecific exception thrown by crypto providers.
 * 
 */
public class CryptoProviderException extends RuntimeException
{
    private static final long serialVersionUID = -1952257947611981130L;

    /**
     * C'tor.
     */
    public CryptoProviderException() {
    }

    /**
     * C'tor.
     *
     * @param textMessage A text message characterizing the exception. Can be null.
     */
    public CryptoProviderException(String textMessage) {
        super(textMessage);
    }

    /**
     * C'tor.
     *
     * @param textMessage A text message characterizing the exception. Can be null.
     * @param cause The cause exception. Can be null.
     */
    public CryptoProviderException(String textMessage,
                                Throwable cause) {
        // The cause message is appended after ": ", e.g. "load failed" with cause message "bad
        // padding" gives "load failed: bad padding". A null textMessage becomes "null" through
        // string concatenation.
        super(textMessage + (cause == null ? "" : (cause.getMessage() == null ? "" : ": " + cause.getMessage())), cause);
    }

    /**
     * C'tor.
     *
     * @param cause The cause exception. Can be null.
     */
    public CryptoProviderException(Exception cause) {
        // A null cause gives an empty message. Otherwise the cause's toString is used, which
        // includes its class name.
        super(cause == null ? "" : cause.toString(), cause);
    }
}
