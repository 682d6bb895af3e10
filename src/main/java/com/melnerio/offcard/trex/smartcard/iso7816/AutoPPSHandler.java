package com.melnerio.offcard.trex.smartcard.iso7816;

import java.io.IOException;

/**
 * <p>Interface used by the APDUSession implementations to automatically handle PPS execution, if 
 * support for PPS is available.</p>
 */
public interface AutoPPSHandler<S extends APDUSession> extends Cloneable {

	/**
	 * <p>Decides which PPS is to be executed for the given session.</p>
	 * 
	 * @param session							the APDUSession which requests a PPS to be executed.
	 * @param requested						the PPS requested by the session
	 * @param suggestedBySession	the PPS suggested by the session
	 * @return	the PPS to be executed
	 */
	PPS handlePPS(S session, PPS requested, PPS suggestedBySession);

	/**
	 * <p>Handler method that is called if any exception occurs during the automatic PPS execution.</p>
	 * 
	 * @param session		the Session the PPS was executed for
	 * @param requested	the requested PPS
	 * @param ioe				the occurred <tt>IOException</tt>
	 * @param e					the occurred <tt>RuntimeException</tt>
	 * @return	a PPS based on the given exceptions
	 * @throws	IOException	if the handler does not handle the exception
	 */
	PPS handleException(S session, PPS requested, IOException ioe, RuntimeException e) throws IOException;

	/**
	 * <p>Returns a copy of this <tt>AutoPPSHandler</tt>.</p>
	 * 
	 * @return	the copied object.
	 * 
	 * @see Object#clone()
	 */
	AutoPPSHandler<S> clone();
	
	/**
	 * <p>Returns whether the specified object is equal to this <tt>AutoPPSHandler</tt> object or 
	 * not.</p>
	 *
	 * @param	obj	the reference object with which to compare.
	 * @return	{@code true} if this object is equal to the {@code obj} argument; {@code false} 
	 *   otherwise.
	 * @see	java.lang.Object
	 */
	boolean equals(Object obj);
	
}
