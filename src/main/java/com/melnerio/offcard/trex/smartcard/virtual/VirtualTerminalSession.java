package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.ByteSession;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;

/**
 * Session wrapping a virtual terminal rather than a card; all calls are forwarded to the terminal.
 *
 */
public class VirtualTerminalSession extends ByteSession {
	/**
	 * All calls go to this terminal, so every terminal session shares its connection state.
	 */
	final protected VirtualTerminalIf terminal;

	public VirtualTerminalSession(VirtualTerminalIf terminal) {
		this.terminal = terminal;
	}

	/**
	 * Set the physical interface ID to be assigned to this session.
	 *
	 * @param ID
	 *            the assigned physical interface ID
	 */
	public void setPhysicalInterfaceID(int ID) {
		// createTerminalSession sets the same ID on every terminal session of one terminal.
		physicalInterfaceID = ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ByteResponse connectRaw() {
		ATR atr = terminal.connect();
		// ATR bytes without the VOP status byte, which VirtualTerminal.reset has already stripped.
		return new ByteResponse(atr.getTiming(), atr.toByteArray());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void disconnectRaw() {
		terminal.disconnect();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotLogged
	public synchronized boolean isConnected() {
		return terminal.isConnected();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ByteResponse resetRaw() {
		ATR atr;
		try {
			// keeps the IOException handler reachable for the compiler
			if (false)
				throw (IOException) null;
			// Resets from this session are always warm.
			atr = terminal.reset(false);
		} catch (IOException ignored) {
			atr = null;
		}
		if (atr == null)
			throw new UnsupportedOperationException();
		return new ByteResponse(atr.getTiming(), atr.toByteArray());

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ByteResponse transmitRaw(ByteCommand command) {
		// Sent again before every transmit; VirtualTerminal ignores the value.
		terminal.setPacketTimeout(timeoutPacket);
		return terminal.send2Terminal(command.toByteArray());
	}
}
