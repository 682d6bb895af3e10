package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * special channel decorator to support multiple logical channels
 *
 */
public class LogicalChannelChannelDecorator extends ChannelDecorator {

	/**
	 * All sends pass through this decorator so the class byte follows the selected channel. State
	 * and reset calls go to the channel directly.
	 */
	final LogicalChannelSenderDecorator _LogicalChannelSender;

	/**
	 * Constructor.
	 * 
	 * @param channel 
	 * 		channel instance to wrap
	 */
	public LogicalChannelChannelDecorator(IChannel channel) {
		super(channel);
		// Wraps the raw channel, not this object, so forwarded sends do not loop back here.
		_LogicalChannelSender = new LogicalChannelSenderDecorator(channel);
	}
	
	public Bytes send(Bytes command) throws TerminalException {
		// Overrides plain forwarding: the class byte is rewritten before the command reaches the
		// channel.
		return _LogicalChannelSender.send(command);
	}
	
	public ResponseApdu send(CommandApdu command) throws TerminalException {
		return _LogicalChannelSender.send(command);
	}
	

	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#disable()
	 */
	public void disable() {
		// While disabled, sends bypass class byte rewriting. The channel table and selection are
		// kept.
		_LogicalChannelSender.disable();
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#enable()
	 */
	public void enable() {
		_LogicalChannelSender.enable();
		
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#isEnabled()
	 */
	public boolean isEnabled() {
		
		return _LogicalChannelSender.isEnabled();
	}
	
	/* (non-Javadoc)
	 * @see com.melnerio.offcard.terminal.IChannel#reset(java.lang.String)
	 */
	public void reset(String action) throws TerminalException {
		// The channel is reset first. A null action throws only after that reset has happened.
		super.reset(action);
		// "Leave", in any letter case, keeps the channel table. Any other mode drops it back to
		// basic channel 0 only.
		if (!action.equalsIgnoreCase("Leave"))
			_LogicalChannelSender.resetData();
	}
	
	/**
	 * sets a LogicalChannel.<br>
	 * <br>
	 * Sets a specific channel other than the basic channel for secure messaging.
	 * @param channelNumber
	 * @throws TerminalException
	 */
	public void setLogicalChannel(int channelNumber) throws TerminalException {
	
		// Throws if the number is outside 0..3 or the channel is not open.
		_LogicalChannelSender.setLogicalChannel(channelNumber);
	}
	
	/**
	 * resets all LogicalChannel data.<br>
	 * <br>
	 */
	public void resetData(){
		
		_LogicalChannelSender.resetData();
			
	}
	
	/**
	 * Test a specific channel<br>
	 * @param channelNumber
	 * @throws TerminalException
	 */
	public boolean isLogicalChannelOpen(int channelNumber) throws TerminalException {

		return _LogicalChannelSender.isLogicalChannelOpen(channelNumber);
	}
	
	
	/**
	 * Opens the next free LogicalChannel.<br>
	 * <br>
	 * The next free LogicalChannel is opened depending on the card smartcard.
	 * @return channel number
	 * @throws TerminalException
	 */
	public int openLogicalChannel() throws TerminalException {
		
		return _LogicalChannelSender.openLogicalChannel();
	}
	

	/**
	 * Closes the given LogicalChannel.<br>
	 * <br>
	 * The given LogicalChannel is closed.
	 * @param channelNumber (channel number between 1 and 3)
	 * @throws TerminalException
	 */
	public void closeLogicalChannel(int channelNumber) throws TerminalException {
		
		// Channel 0 throws TerminalException, and numbers outside 0..3 throw
		// ArrayIndexOutOfBoundsException.
		_LogicalChannelSender.closeLogicalChannel(channelNumber);
	}

	/**
	 * Raw MANAGE CHANNEL; the channel table is not updated.
	 */
	public ResponseApdu manageChannel(Bytes data) throws TerminalException {
		return _LogicalChannelSender.manageChannel(data);
	}

	/**
	 * Returns the ID of the current logical channel or 0 (basic logical channel)<br>
	 * 
	 * @return ID of the current logical channel
	 * 
	 */
	public int getCurrentChannelID () {
		// Value set by setLogicalChannel, and 0 after any reset of data.
		return _LogicalChannelSender.getCurrentChannelID();
	}

}
