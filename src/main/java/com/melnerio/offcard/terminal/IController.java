package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;

/**
 * Interface for a direct controller.
 */
public interface IController
{

	/**
	 * Sends a control command to the terminal.
	 * The syntax of this command is terminal-specific.
	 *
	 * @param command
	 *            the command to send
	 * @return The result of executing this command. The response is probably terminal specific.
	 * @throws TerminalException
	 *             if a problem occurs
	 */
	Bytes control(Bytes command) throws TerminalException;
}
