package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Represents a terminal channel and provides methods for communication
 * with the card.
 * <p>
 * Specific channel implementations should inherit from Channel to get a default 
 * implementation for this interface with some useful extra functionality like 
 * T=0 ENVELOPE handling.
 */
public interface IChannel extends ISender
{
	/**
	 * Gets an opaque object representing the current state of the channel.
	 * The exact object type returned depends on the underlying channel.
	 * <p>
	 * The main purpose is to retrieve an object that can be passed to 
	 * setChannelState for restoring a previously saved channel state.
	 * <p>
	 * Do not use this object for any other purpose.
	 * 
	 * @return  an opaque object representing the current channel state,
	 *   or {@code null} if this feature is not supported
	 */
	public Object getChannelState();

	/**
	 * Gets information returned by the card on reset.
	 * 
	 * @return the reset information or {@code null} if no such information is available
	 */
	public IResetInfo getResetInfo();

	/**
	 * Reset the card.
	 * 
	 * @param initialization  the desired initialization type.
	 *                        Depending on the channel type some initialization types may not be available
	 */
	public void reset(String initialization) throws TerminalException;

	/**
	 * Sets the channel state. The object used as argument must have been 
	 * previously obtained with a call to getChannelState.
	 * 
	 * @param channelState  an opaque object representing the desired channel state.
	 *                      For channels that do not support GetChannelState (i.e. they
	 *                      always return {@code null} as the channel state), the
	 *                      specified object will be ignored.
	 */
	public void setChannelState(Object channelState);

	/**
	 * Sends an APDU to the card and returns the response data
	 * with MAC controls disabled.
	 * 
	 * @param apdu  the APDU to send
	 * @return the response data
	 */
	public ResponseApdu sendSimple(CommandApdu apdu, Bytes data)
		throws TerminalException;

	/**
	 * Appends a MAC to the specified command APDU.
	 * 
	 * @param apdu  the command APDU
	 * @return the command APDU with the MAC appended
	 */
	CommandApdu appendMac(CommandApdu apdu);
	
	// inner class
	abstract class Initialization
	{
		/**
		 * Accepted value for reset(String). IfdsimChannel compares with equals, so any equal
		 * string works, and any other string throws IllegalArgumentException there. For
		 * IfdsimChannel, Reset calls the card's reset.
		 */
		public static final String Reset = "Reset";

		/**
		 * In IfdsimChannel this deactivates the card and then activates it again, instead of
		 * calling reset.
		 */
		public static final String Unpower = "Unpower";

		/**
		 * IfdsimChannel takes no action for this value and leaves the card as it is.
		 */
		public static final String Leave = "Leave";
	}
}
