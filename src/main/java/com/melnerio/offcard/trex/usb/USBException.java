/*
 * Unchecked exception carrying a numeric USB error code. Its message appends the matching
 * USBErrorCodes name, or ERROR_NOT_SPECIFIED for an unknown code, and the code in decimal and hex;
 * for example, ("Open failed", 0x104) gives "Open failed ERROR_TIMEOUT = 260 (0x104)".
 */
package com.melnerio.offcard.trex.usb;

public class USBException extends RuntimeException {

    static final long serialVersionUID = -3220852834837747684L;

    protected int mErrorCode;

    public USBException(String aMessage, int aErrorCode) {
        super(aMessage + " " + USBErrorCodes.getErrorCode(aErrorCode).name() + " = " + aErrorCode + String.format(" (0x%X)",aErrorCode));

        mErrorCode = aErrorCode;
    }

    public USBException(int aErrorCode) {
        // The empty prefix still gets a space appended, so the message starts with a blank.
        this("", aErrorCode);

        mErrorCode = aErrorCode;
    }

    public USBException(String aMessage) {
        this(aMessage, USBErrorCodes.ERROR_NOT_SPECIFIED.getValue());
    }

    public int getErrorCode() {

        return mErrorCode;
    }

}
