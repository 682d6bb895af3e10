package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Send decorator to forward logical channel commands to the card.
 */
public class LogicalChannelSenderDecorator extends SenderDecorator {
	
	/**
	 * saves all LogicalChannels<br>
	 */
	protected int s_aiLogicalChannel[] = new int[4];
	
	/**
	 * ID of the last set channel, default = 0
	 */
	protected int s_iChannelID = 0;
	
	/**
	 * Constructor.
	 * 
	 * @param sender
	 *            otherSender instance to wrap
	 */
	public LogicalChannelSenderDecorator(ISender sender) {
		super(sender);
		// Only basic channel 0 starts open and selected.
		resetData();
		
	}
	
	/**
	 * sets a LogicalChannel.<br>
	 * <br>
	 * Sets a specific channel other than the basic channel for secure messaging.
	 * @param channelNumber
	 * @throws TerminalException
	 */
	public void setLogicalChannel(int channelNumber) throws TerminalException {
		
		// Valid range 0..3 comes from the table size of 4.
		if (channelNumber < 0 || channelNumber >= s_aiLogicalChannel.length) {throw new TerminalException("Logical channel out of boundaries");}
		
		if (s_aiLogicalChannel[channelNumber] < 0 ) {throw new TerminalException("Logical channel not opened");}
		
		// For an open channel the table value equals its index, so this selects that channel.
		s_iChannelID = s_aiLogicalChannel[channelNumber];
	}
	
	/**
	 * Test a specific channel<br>
	 * @param channelNumber
	 * @throws TerminalException
	 */
	public boolean isLogicalChannelOpen(int channelNumber) throws TerminalException {
		boolean flag = false;
		
		if (channelNumber < 0 || channelNumber >= s_aiLogicalChannel.length) {throw new TerminalException("Logical channel out of boundaries");}
		
		// Any value other than -1 counts as open. Channel 0 is open after every reset of data.
		if (s_aiLogicalChannel[channelNumber] != -1) flag = true;
		
		return flag;
	}
	
	/**
	 * resets all LogicalChannel data.<br>
	 * <br>
	 */
	public void resetData(){

		for (int i = 0; i < s_aiLogicalChannel.length; i++) {
			s_aiLogicalChannel[i] = -1;
		}
	
		/* the basic logical channel 0 is always open */
		s_aiLogicalChannel[0] = 0;
		
		// Selection returns to channel 0 so later sends do not target a closed channel.
		s_iChannelID = 0;
			
	}
	
	/**
	 * Opens the next free LogicalChannel.<br>
	 * <br>
	 * The next free LogicalChannel is opened depending on the card smartcard.
	 * @return channel number
	 * @throws TerminalException
	 */
	public int openLogicalChannel() throws TerminalException {
		// Stays -1 only for a non-9000 status, but manageChannel throws in that case first.
		int iLogChannel = -1;
		
		// opens next free logical channel
		Bytes bLogChannel = new Bytes ("0000");
		
		// P1 = P2 = 0 asks the card for the next free channel. manageChannel adds Le 01 for this
		// case.
		ResponseApdu response = manageChannel(bLogChannel);
		
		// logical channel could be opened
		if (response.getStatusWord() == 0x9000){
			// The card returns the new number as data. A number above 3 throws
			// ArrayIndexOutOfBoundsException after the card has opened it.
			iLogChannel = response.getData().toInt();
			s_aiLogicalChannel[iLogChannel] = iLogChannel;
		}
		return iLogChannel;
	}
	
	/**
	 * Closes the given LogicalChannel.<br>
	 * <br>
	 * The given LogicalChannel is closed.
	 * @param channelNumber (channel number between 1 and 3)
	 * @throws TerminalException
	 */
	public void closeLogicalChannel(int channelNumber) throws TerminalException {
			
		// channel 0 can not be closed
		if (channelNumber == 0) {throw new TerminalException("Logical channel 0 can not be closed");}
			
		// Range is checked after the channel 0 test, so 0 always gives TerminalException.
		if (channelNumber < 0 || channelNumber >= s_aiLogicalChannel.length) {throw new ArrayIndexOutOfBoundsException("Logical channel out of boundaries");}
		
		if (s_aiLogicalChannel[channelNumber] < 0 ) {throw new TerminalException("Logical channel not opened");}
		
		Bytes bCloseCommand = new Bytes ("80 00");
		
		// P2 becomes the channel number. Closing channel 2 sends 00 70 80 02 00.
		bCloseCommand.set(1, s_aiLogicalChannel[channelNumber]);
			
		// close command with defined data
		ResponseApdu response = manageChannel(bCloseCommand);
		
		// logical channel could be closed
		if (response.getStatusWord() == 0x9000) {
			s_aiLogicalChannel[channelNumber] = -1;
			// selection returns to the basic channel when the selected channel is closed
			if (s_iChannelID == channelNumber) {s_iChannelID = 0;}
		}
	}
	
	/**
	 * Requires at least two data bytes, which become P1 and P2. Callers here always pass two.
	 */
	public ResponseApdu manageChannel(Bytes data) throws TerminalException {
		// MANAGE CHANNEL 00 70 P1 P2 Le; P1/P2 are taken from data, Le is 01 when opening a channel
		Bytes command = new Bytes ("00 70 00 00 00");
		
		if (data != null && data.getLength() > 1)
			command.set(2, data.getLeft(2));
		
		if (data.getLeft(2).toInt() == 0)
			command.set(4, new Bytes ("01"));
		
		// Sent to the wrapped sender directly, bypassing the class byte rewrite, so CLA stays 00.
		ResponseApdu response = _sender.send(new CommandApdu(command));
		
		// Every non-9000 status throws, so callers never get a failed MANAGE CHANNEL response.
		if (response.getStatusWord() != 0x9000) {throw new TerminalException ("Manage channel not supported!");}
		
		return response;
	}	
	/**
	 * Returns the ID of the current logical channel or 0 (basic logical channel)<br>
	 * 
	 * @return current logical channel number
	 * 
	 */
	public int getCurrentChannelID () {
		return s_iChannelID;
	}
	
	/**
	 * CLA 0x80 with INS 0x10, 0xC2, 0x12 or 0x14 keeps its class byte. All others get their low
	 * two bits replaced by the channel ID in the given Bytes object itself. For channel 1, CLA
	 * 0x84 becomes 0x85.
	 */
	protected Bytes decoratedSend(Bytes bytes) throws TerminalException {
		// get the current CLA byte
		int cla = bytes.get(0);
		// get the current INS byte
		int ins = bytes.get(1);

		// Exceptions of APDUs that keep their class byte (all others will be assigned to the selected channel)
		if (( ( cla == 0x80) && 
			 ( (ins==0x10) ||
				(ins==0xC2) ||
				(ins==0x12) ||
				(ins==0x14) ) )
			){
			// leave class byte unchanged
		}
		else
			// set class byte to currently used logical channel ID
			bytes.set(0, (cla& 0xfc) | s_iChannelID);
			
		return _sender.send(bytes);
	}
	
	protected ResponseApdu decoratedSend(CommandApdu apdu) throws TerminalException {
		// Goes through the Bytes form so the same class byte rule applies.
		Bytes cmd = apdu.toBytes();
		return new ResponseApdu(decoratedSend(cmd));
	}
}
