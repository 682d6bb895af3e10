/*
 * Checked exception with four constructors: no detail, a message, a message and a cause, or a
 * wrapped exception.
 */
package com.melnerio.offcard.terminal;

public class TerminalException extends Exception
{
	private static final long serialVersionUID = 4746289982817921950L;

	public TerminalException()
    {
    }

    public TerminalException(String message)
    {
        super(message);
    }

    public TerminalException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), or an empty string when cause is null.
     */
    public TerminalException(Exception cause) 
    {
        super(cause == null ? "" : cause.toString(), cause);
    }
}
