package com.melnerio.offcard.trex.smartcard.ifdsim;

/**
 * Runtime exception class that wraps an Exception as the inner cause of a failed invocation.
 * 
 */
public final class InvocationException extends RuntimeException
{
//*****************************************************************************
//                                    FIELDS
//*****************************************************************************

    static final long serialVersionUID = -4792235435683524437L;

//*****************************************************************************
//                                CONSTRUCTORS
//*****************************************************************************

    /**
     * Creates and initializes a new instance.
     * 
     * @param msg a message string
     * @param cause the cause Exception
     */
    InvocationException(String msg, Throwable cause)
    {
        // Package-private, so only classes in this package can create it; the cause stays
        // reachable through getCause().
        super(msg, cause);
    }
}
