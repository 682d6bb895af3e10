/*
 * Routes APDUs to a simulated ISO 7816 card through the IfdsimConnector singleton. open picks a
 * simulator terminal from the configured name, sets voltage 3000, activates the card and sets its
 * protocol from the ATR. send then converts each APDU to SCData and back. The card lives in a
 * static field, so every instance shares the card opened most recently. Most interface methods are
 * empty or return null or false.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelListener;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class IsoCardChannel implements ICardChannel {

    /**
     * Shared by all instances; null until open matches a reader, and left as it was when a later
     * open matches none.
     */
    public static Iso7816Card isoCard = null;

	/**
	 * The argument is not stored; the instance works on the static card.
	 */
	public IsoCardChannel(Iso7816Card isoCard2) {
	}

	@Override
	public void addApduListener(IChannelListener listener) {
	}

	@Override
	public void beginExclusive() {
	}

	/**
	 * Deactivates the shared card, so it goes for every instance, not only this one.
	 */
	@Override
	public void close(String reason) {
        isoCard.deactivate();
	}

	@Override
	public Bytes control(Bytes code) {
		return null;
	}

	@Override
	public Object getChannelState() {
		return null;
	}

	@Override
	public IResetInfo getResetInfo() {
		return null;
	}

	@Override
	public boolean getT0Handling() {
		return false;
	}

	@Override
	public boolean isAlive() {
		return false;
	}

	@Override
	public void removeAllApduListeners() {
	}

	@Override
	public void removeApduListener(IChannelListener listener) {
	}

	@Override
	public void reset(String reason) {
	}

	/**
	 * A null apdu or any simulator failure surfaces as TerminalException.
	 */
	@Override
	public Bytes send(Bytes apdu) throws TerminalException {
        Bytes recvApdu = null;
		try {
			// Conversion goes through short arrays in both directions.
			SCData command = new SCData(apdu.toShortArray());
			SCData respSC = isoCard.send(command);
			recvApdu = new Bytes(respSC.toShortArray());
		} catch (Exception e) {
			throw new TerminalException(e);
		}
		return recvApdu;
	}

	@Override
	public void setChannelState(Object state) {
	}

	@Override
	public void setT0Handling(boolean t0Handling) {
	}

	@Override
	public ResponseApdu send(CommandApdu commandApdu) {
		return null;
	}

	@Override
	public CommandApdu appendMac(CommandApdu apdu) {
		return null;
	}

	@Override
	public ResponseApdu sendSimple(CommandApdu commandApdu, Bytes mac) {
		return null;
	}

	@Override
	public void endExclusive() {
	}

	public void activateIso() {
        isoCard.activate();
	}

	public void deactivateIso() {
        isoCard.deactivate();
	}
	
	public void deleteCard() {
        isoCard.delete();
	}

	@Override
	public ITransportProtocolId getActiveProtocol() {
		return null;
	}

	@Override
	public IChannelConfig getChannelConfig() {
		return null;
	}

    /**
     * Open a ISO channel using the given config.
     * 
     * @param config
     *         The channel configuration.
     * @return The opened ISO channel.
     */
	static IsoCardChannel open(IChannelConfig config) {
		String reader =  config.getName(); 

		// A name containing both MP65 and Comprion runs both branches, and the card opened later
		// by the Comprion branch is the one kept.
		if (reader.contains("MP65")) {
			isoCard = IfdsimConnector.getInstance().openIsoCard("MP65::TERM_MP300TC1||PROT_T0||IsoCard");
			isoCard.settings.setVoltage(3000);
			isoCard.activate();
            SCData scdata = isoCard.getATR();

            // skip TS; T0 follows, its upper bits tell which interface bytes precede TD1
            scdata.removeByte(0);
    		int atrIndex = 0;
    		short TDi = scdata.getByte(atrIndex);
    		// Bit 0x80 of T0 announces TD1, and bits 0x10, 0x20 and 0x40 each add one byte (TA1,
    		// TB1, TC1) before it. Example: T0 = 0x95 has 0x10 set, so the index moves to 1 for
    		// TA1 and then to 2, where TD1 sits.
    		if( TDi >= 128) {
    			if((TDi & (0x10)) > 0) 
    				atrIndex++;
    			if((TDi & (0x20)) > 0) 
    				atrIndex++;
    			if((TDi & (0x40)) > 0) 
    				atrIndex++;    			
    		}else {
    			// Without bit 0x80 the index still advances to 1 below, and the byte right after
    			// T0 is read.
    			atrIndex = 0;
    		}
    		atrIndex++;
    		// The low nibble of TD1 gives the protocol number T, so 0x81 gives 1.
    		int PROT = scdata.getByte(atrIndex) & 0x0F;            
    		isoCard.setProtocol(PROT);
		}
		
		if (reader.contains("Comprion")) {
			isoCard = IfdsimConnector.getInstance().openIsoCard("COM1::TERM_CCR5||PROT_T0||IsoCard");
			// The voltage is written only when it differs from 3000; the ATR parsing that follows
			// repeats the MP65 branch.
			if (isoCard.settings.getVoltage() != 3000) 
				isoCard.settings.setVoltage(3000);
			isoCard.activate();

            SCData scdata = isoCard.getATR();

            scdata.removeByte(0);
    		int atrIndex = 0;
    		short TDi = scdata.getByte(atrIndex);
    		if( TDi >= 128) {
    			if((TDi & (0x10)) > 0) 
    				atrIndex++;
    			if((TDi & (0x20)) > 0) 
    				atrIndex++;
    			if((TDi & (0x40)) > 0) 
    				atrIndex++;    			
    		}else {
    			atrIndex = 0;
    		}
    		atrIndex++;
    		int PROT = scdata.getByte(atrIndex) & 0x0F;            
    		isoCard.setProtocol(PROT);   		
		}
            
		 return new IsoCardChannel(isoCard);	        
 }

}
