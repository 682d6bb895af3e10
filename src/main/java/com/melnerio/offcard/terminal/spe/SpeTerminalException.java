package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.terminal.TerminalException;

import java.util.HashMap;
import java.util.Map;

/**
 * The error code is either a status word such as 0x6401 or a negative local code. Negative values
 * cannot collide with two-byte status words.
 */
public class SpeTerminalException 
    extends TerminalException
{

    /**
     * Keep this fixed so serialized instances stay readable after class changes.
     */
    private static final long serialVersionUID = 8741308784176854588L;
    
    /**
     * Defines the mapping of SPE error codes to their according
     * spe error messages. 
     */
    public static final Map ErrorCodes = new HashMap();
    /**
     * Declared final without an initializer, so the static block must assign each constant exactly
     * once.
     */
    public static final int Unknown ;
    public static final int UnsupportedOperation;

    /** 
     * Cancelled (6401): The SPE operation was cancelled by the cancel button. 
     */
    public static final int Cancelled;

    /**
     * NewPinConfirmationError (6402): Confirmation of the new PIN failed.
     */
    public static final int NewPinConfirmationError;

    /**
     * ParameterError (6B80): Invalid parameters in SPE command.
     */
    public static final int ParameterError;
    
    /** 
     * PinLengthError (6403): Entered PIN too short or too long.
     */
    public static final int PinLengthError;

    /** 
     * Timeout (6400): The SPE operation timed out. 
     */
    public static final int Timeout;
    
    // Initializes the error code constants and registers their messages.
    static {

        Unknown = -1;
        UnsupportedOperation = -2;
    
        Cancelled = 0x6401;

        // Keys are boxed as Integer in this raw map, so lookups must box the same way.
        ErrorCodes.put(new Integer(Cancelled), "SPE operation cancelled by the cancel button");

        NewPinConfirmationError = 0x6402;

        ErrorCodes.put(new Integer(NewPinConfirmationError), "Confirmation of the new PIN failed");

        ParameterError = 0x6B80;

        ErrorCodes.put(new Integer(ParameterError), "Invalid parameter in SPE command");

        PinLengthError = 0x6403;

        ErrorCodes.put(new Integer(PinLengthError), "Entered PIN too short or too long");

        Timeout = 0x6400;

        ErrorCodes.put(new Integer(Timeout), "SPE operation timed out");
    }
    
    private int _errorCode;

    public SpeTerminalException() {
        _errorCode = Unknown;
    }

    /**
     * Unmapped codes, including Unknown and UnsupportedOperation, get a null message.
     */
    public SpeTerminalException(int errorCode) {
        // Try to map the errorcode to a message.
        super((String) ErrorCodes.get(new Integer(errorCode)));
        _errorCode = errorCode;
    }

    public SpeTerminalException(int errorCode, String message) {
        super(message);
        _errorCode = errorCode;
    }

    public SpeTerminalException(String message) {
        super(message);
        _errorCode = Unknown;
    }

    public SpeTerminalException(String message, Throwable cause) {
        super(message, cause);
        _errorCode = Unknown;
    }

    public SpeTerminalException(Exception innerException) {
        // A null inner exception gives an empty message instead of a NullPointerException.
        super(innerException == null ? "" : innerException.toString(), innerException);
        _errorCode = Unknown;
    }

    public int getSpeErrorCode() {
        return _errorCode;
    }

}
