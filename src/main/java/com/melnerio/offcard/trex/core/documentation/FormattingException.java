/*
 * Checked exception for formatting failures; constructors given only a cause take its text as the
 * message.
 */
package com.melnerio.offcard.trex.core.documentation;

public class FormattingException extends Exception
{
	static final long serialVersionUID = 7323425275727338753L;
	
	FormattingException() {
        super((String) null, null);
    }

    public FormattingException(String message) {
        super(message, null);
    }

    public FormattingException(Throwable cause) {
        super((cause==null ? null : cause.toString()), cause);
    }

    public FormattingException(String message, Throwable cause) {
        // A null message with a non-null cause takes the cause's toString as the message.
        super((message == null && cause != null ? cause.toString() : message),
        		cause);
    }

}
