package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * AsyncSender with EnvelopeSenderDecorator functionallity
 * 
 * Details: different class bytes for envelope and forwarded command are supported.
 * Disadvantage of this solution: redirections are not supported
 */

public class EnvelopeAsyncSenderDecorator extends AsyncSenderDecorator {
	
	/**
	 * The same class byte is used for both the ENVELOPE and the GET RESPONSE command.
	 */
	private int _classByte;
	
	/**
	 * Constructor.
	 * @param sender existing ISender instance
	 * @param cb class byte for ENVELOPE and GET RESPONSE
	 */
	public EnvelopeAsyncSenderDecorator(ISender sender, int cb) {
		super(sender);
		_classByte = cb;
	}
	
	protected Bytes decoratedSend(Bytes bytes) throws TerminalException {

		processAsyncInput();				
				
		// The whole command goes in as data of an INS 0xC2 command with P1 = P2 = 0x00. Its own
		// class byte is not changed.
		CommandApdu mseSetCmd = new CommandApdu(_classByte, 0xC2, 0x00, 0x00, bytes);
		ResponseApdu response = _sender.send(mseSetCmd);
								
		// Only SW1 0x62 triggers a follow-up. Any other status is returned as received.
		if(response.getStatusByte1 () == 0x62){
			// fetch the pending response data, SW2 gives its length
			CommandApdu getResponseCmd = new CommandApdu(_classByte, 0xC0, 0x0, 0x0, response.getStatusByte2 ());
			// A single GET RESPONSE is sent, and its status is returned unchecked.
			response = _sender.send(getResponseCmd);
		}
			
		processAsyncResponse();
		
		return response.toBytes();
	}

	
	/**
	* Send an CommandApdu command and return the Response APDU.
	* 
	* @param command
	*            the CommandApdu object with the Command APDU.
	* @return the Response APDU object
	* @throws TerminalException
	*/
	protected ResponseApdu decoratedSend(CommandApdu command) throws TerminalException {	
		Bytes cmd = command.toBytes();
		// Goes through the Bytes form so the APDU form is wrapped as well.
		return new ResponseApdu(decoratedSend(cmd));
	}

}
