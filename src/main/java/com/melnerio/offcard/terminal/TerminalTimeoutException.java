/*
 * Subclass of TerminalException with the same constructors, so a handler for TerminalException
 * also catches it, while a handler for this type alone singles it out.
 */
package com.melnerio.offcard.terminal;

public class TerminalTimeoutException extends TerminalException
{
	private static final long serialVersionUID = 980148724522888352L;

	public TerminalTimeoutException()
    {
    }

    public TerminalTimeoutException(String message)
    {
        super(message);
    }

    public TerminalTimeoutException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    /**
     * A null cause gives an empty message, as in the parent class.
     */
    public TerminalTimeoutException(Exception cause) 
    {
        super(cause == null ? "" : cause.toString(), cause);
    }
}
