/*
 * Signals descriptor bytes that cannot be parsed and carries a numeric code;
 * ConfigurationDescriptor passes ERROR_WRONG_LENGTH or -1, a value outside these constants.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.usb.USBException;

/**
 * Thrown when descriptor data can't be parsed.
 */
public class DescriptorParseException extends USBException {
    public final static int ERROR_UNDEFINED = 0;
    public final static int ERROR_WRONG_LENGTH = 1;
    public final static int ERROR_WRONG_TYPE = 2;
    static final long serialVersionUID = 3645542272193711785L;
	
    /**
     * Without an explicit code, ERROR_UNDEFINED is stored.
     */
    public DescriptorParseException(String message) {
    	super(message);
    	mErrorCode = ERROR_UNDEFINED;
    }

    /**
     * The code is stored as given, without checking it against the constants.
     */
    public DescriptorParseException(String message, int errorCode) {
    	super(message);
    	mErrorCode = errorCode;
    }

    @Override
    public int getErrorCode() { return mErrorCode; }
}
