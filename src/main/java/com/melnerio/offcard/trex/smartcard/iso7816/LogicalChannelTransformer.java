package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;

/**
 * Transformer modifying the <code>cla</code> parameter of APDU commands to address a specific logical channel.
 *
 * @see ISO7816CommandSet#newLogicalChannelSession(APDUSession, int)
 */
@SuppressWarnings("CloneableClassWithoutClone")
public final class LogicalChannelTransformer
		extends AbstractTransformer<APDUCommand>
{
	/**
	 * Creates a new instance of <code>LogicalChannelTransformer</code>, referencing the given logical channel.
	 *
	 * @param channelNumber the logical channel number.
	 * @throws IllegalArgumentException if the channel number is less than zero or greater than 19.
	 */
	public LogicalChannelTransformer(final int channelNumber)
	{
		setChannelNumber(channelNumber);
	}

	/**
	 * Returns the logical channel number that is current in use.
	 *
	 * @return the logical channel number.
	 */
	public int getChannelNumber()
	{
		return channel;
	}

	/**
	 * Determines the logical channel number to use in subsequent APDU commands.
	 * Passing zero for the logical channel number removes the logical channel information from the <code>cla</code>
	 * parameter (using the <code>cla</code> parameter of the default logical channel instead).
	 * <dl>
	 * <dt>Channel number 0</dt>
	 * <dd>Default logical channel, always available.</dd>
	 * <dt>Channel numbers 1 to 3</dt>
	 * <dd>First interindustry class byte range.</dd>
	 * <dt>Channel numbers 4 to 19</dt>
	 * <dd>Second interindustry class byte range.</dd>
	 * </dl>
	 *
	 * @param channelNumber the logical channel number.
	 * @throws IllegalArgumentException if the channel number is less than zero or greater than 19.
	 */
	@SuppressWarnings("HardcodedFileSeparator")
	public void setChannelNumber(final int channelNumber)
	{
		// Both the constructor and transformer reuse go through this check. The range 0..19 covers
		// the default channel 0, the first class range 1 to 3 and the second range 4 to 19.
		if (channelNumber < 0 || channelNumber > 19)
			throw new IllegalArgumentException("logical channel number " + channelNumber + " is outside valid range [0..19]");
		channel = channelNumber;
	}

	@Override
	public APDUCommand transform(final APDUCommand command)
	{
		try
		{
			// When the channel-adjusted CLA equals the current one, the command is returned as is.
			// Otherwise the new CLA is set on a clone, not on the passed command.
			final byte originalCLA = (byte) command.getCLA();
			final byte modifiedCLA = (byte) command.getCLAWithLc(channel);
			return (modifiedCLA == originalCLA) ? command : command.clone().setCLA(modifiedCLA);
		}
		catch (final CloneNotSupportedException e)
		{
			// A clone failure surfaces as an unchecked IllegalStateException, as in
			// newLogicalChannelSession.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		// For example, channel 3 appends "[channel=3]" to the inherited text.
		return super.toString() + "[channel=" + channel + ']';
	}

	private int channel;
}
