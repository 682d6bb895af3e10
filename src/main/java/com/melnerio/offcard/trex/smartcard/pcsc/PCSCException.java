/*
 * Checked exception carrying the raw PC/SC result code beside its readable name;
 * PCSCTerminal.check creates one for each non-zero result.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

public class PCSCException extends Exception {

    static final long serialVersionUID = -3387516993124229947L;
    
    private int _errorCode; 
    
    public PCSCException(int errorCode, String message ) {
        super(message);
        _errorCode = errorCode;
    }

    public int getCode() {
        return _errorCode;
    }
}
