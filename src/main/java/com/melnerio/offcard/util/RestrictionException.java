/*
 * Unchecked exception whose constructors hand a message, a cause, or both to RuntimeException;
 * wrapping an Exception reuses its toString as the message.
 */
package com.melnerio.offcard.util;

public class RestrictionException 
	extends RuntimeException
{  
    private static final long serialVersionUID;

    public RestrictionException()
    {
        super();
    }

    public RestrictionException(final String msg)
    {
        super(msg);
    }

    public RestrictionException(final String msg, final Throwable cause)
    {
        super (msg, cause);
    }

    public RestrictionException(final Exception e)
    {
        // A null cause gives an empty message instead of calling toString on null.
        super(e == null ? "" : e.toString(), e);
    }

    static
    {
        serialVersionUID = 5265590343026204428L;
    }
}
