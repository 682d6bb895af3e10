/*
 * Base for IFDSIM sessions: it connects by fetching the terminal's virtual card and calling the
 * subclass reset, disconnects by deactivating the card, and reports connection from the card's
 * activation state. Outgoing APDUs pass through transmitRaw, which rewrites extended-length
 * commands under T0 and otherwise hands them to the subclass's transmitRawIFDSIM.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;

import java.io.IOException;

import lombok.SneakyThrows;

/**
 * IFDSIM APDU session.
 */
public abstract class IFDSIMAPDUSession<C extends Card, T extends IFDSIMAPDUTerminal<C>> extends APDUSession {
	
	T terminal;
	/**
	 * Protocol the T=0 rewriting checks; disconnectRaw clears it to null, and while it is not T0
	 * extended commands are sent unchanged.
	 */
	ISO7816Protocol currentProtocol;
	
	/**
	 * Constructor.
	 * 
	 * @param aParentTerminal Associated IFDSIM APDU terminal
	 * @param aLogicalChannel Logical channel to use for I/O operations
	 */
	protected IFDSIMAPDUSession(T aParentTerminal, @LogFormat(prefix="logical_channel=") int aLogicalChannel) {
		super(aLogicalChannel);
		terminal = aParentTerminal;
		currentProtocol = null;
	}
    
	/**
	 * Returns the virtual card of the associated terminal.
	 * 
	 * @return virtual card, or null if not connected
	 */
	@NotLogged
	public C getCard() {
		return terminal.getVirtualCard(false);
	}

	void setPhysicalInterfaceID(int aPhysicalInterfaceID) {
		physicalInterfaceID = aPhysicalInterfaceID;
	}
	
	/*
	 * {@inheritDoc}
	 */
	@Override
	protected ATR connectRaw() {
		terminal.getVirtualCard(true);
		return resetInternal();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	@SneakyThrows
	protected void disconnectRaw() {
		IOException exception = null;
		
        // IFDSIMInvoker.timeout is shared static state; it is raised for deactivation here and set
        // back to timeoutPacket at the start of every transmitRaw.
        IFDSIMInvoker.timeout=300000;
		Card card = terminal.getVirtualCard(false);
		if (card != null) {
			try {
				if( IFDSIMInvoker.invoke(card, Boolean.class, "isActivated") ) {
					IFDSIMInvoker.invoke(card, null, "deactivate");
				}
			} catch(RuntimeException e) {
				// The failure is held, not thrown at once, so currentProtocol is still cleared
				// before the IOException leaves.
				exception = new IOException("failed to deactivate virtual card", e);
			}
		}
		
		currentProtocol = null;
		
        if (exception!=null) {
        	throw exception;
        }
	}
	
    /**
     * Returns true if session is connected.
     * 
     * @return True if connected, False otherwise
     */
	@Override
	@NotLogged
	@SneakyThrows
	public synchronized boolean isConnected() {
		Card card = terminal.getVirtualCard(false);
		try {
			// A missing card counts as not connected without calling the invoker.
			return (card!=null && IFDSIMInvoker.invoke(card, Boolean.class, "isActivated"));
		} catch(RuntimeException e) {
			throw new IOException("failed to query virtual card activation state", e);
		}
    }	
	
	@Override
    protected APDUResponse transmitRaw(APDUCommand aCommand) {
		APDUResponse result = null;
		
        IFDSIMInvoker.timeout=timeoutPacket;
		
		// extended length APDUs over T=0 are sent as short APDUs or split into ENVELOPE commands
    	if(aCommand instanceof ExtendedLengthAPDUCommand && currentProtocol==ISO7816Protocol.T0) {
    		switch(aCommand.getCase()) {
    			case 3:
    			case 4:
					// A case 3 or 4 command with at most 255 data bytes is resent as a short
					// command with the same header and data.
					if(aCommand.getDataFieldLength()<=255) {
						return transmit(null, new APDUCommand(aCommand.getName(), aCommand.getCLA(), aCommand.getINS(), aCommand.getP1(), aCommand.getP2(), aCommand.getDataField()));
					}
					// Longer ones are put whole into a Bytes buffer and cut into ENVELOPE bodies
					// of up to 255 bytes, returning early on the first status other than 9000; an
					// ENVELOPE without data then closes the sequence. For a 600-byte buffer that
					// is parts of 255, 255 and 90 bytes plus the closing command, four transmits.
					Bytes b = new Bytes(aCommand);
					int part = 1;
					while (b.getLength()>0) {
	    				if((result = transmit(result, new APDUCommand("ENVELOPE [part "+(part++)+" of extended length APDU]", 0, 0xc2, 0x00, 0x00, b.extractRange(0, Math.min(b.getLength(), 255))))).getSW()!=(short) 0x9000) {
	    					return result;
	    				}
	    			}
	    			return transmit(result, new APDUCommand("ENVELOPE [extended length APDU complete]", 0, 0xc2, 0x00, 0x00, 0));
    			case 2:
    				return transmit(null, new APDUCommand(aCommand.getName(), aCommand.getCLA(), aCommand.getINS(), aCommand.getP1(), aCommand.getP2(), Math.min(aCommand.getLE(), 256)));
    			default:
    				// With assertions disabled, other cases leave the switch and are sent
    				// unchanged.
    				assert (false) : "cannot handle case "+aCommand.getCase()+"E APDUs";
    		}
    	}
    	
    	return transmitRawIFDSIM(aCommand);	
    }

	@NotLogged
	protected abstract APDUResponse transmitRawIFDSIM(APDUCommand aCommand);	
	
	@NotLogged
	protected abstract ATR resetInternal();

	private APDUResponse transmit(APDUResponse aPreviousResponse, APDUCommand aCommand) {		
    	LogicalChannelTransformer transformer = getCommandTransformer(LogicalChannelTransformer.class);
    	APDUCommand command = (transformer!=null? transformer.transform(aCommand) : aCommand);
		
    	LogUtil.logSequenceNumber(physicalInterfaceID,"transmit");
    	APDUResponse result = transmitRaw(command);
        LogUtil.logTiming(result.getTiming());
		// Timing of each part is merged into the previous response, so the caller receives the
		// last part's response carrying the combined time.
		return (aPreviousResponse==null?result:new APDUResponse(aPreviousResponse.getTiming().merge(result.getTiming()), result));
	}
}
