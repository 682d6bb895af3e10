package com.melnerio.offcard.trex.core.data;

/**
 * Interface for a raw communication channel to a Virtual Card instance.
 */
public interface VirtualSession {

	/**
	 * Establishes the raw logical channel to the Virtual Card.
	 *
	 * @return the response to the connect.
	 */
	public ByteResponse connectRaw();

	/**
	 * Terminates the raw logical channel to the Virtual Card.
	 * 
	 * @return the response to the disconnect.
	 */
	public ByteResponse disconnectRaw();

	/**
	 * Resets the Virtual Card.
	 *
	 * @return the response to the reset.
	 */
	public ByteResponse resetRaw();

	/**
	 * Transmits a raw {@code command} to the connected Virtual Card and returns
	 * the response to it.
	 * 
	 * @param command
	 *            the command to transmit.
	 * 
	 * @return the response to the command.
	 */
	public ByteResponse transmitRaw(ByteCommand command);
}
