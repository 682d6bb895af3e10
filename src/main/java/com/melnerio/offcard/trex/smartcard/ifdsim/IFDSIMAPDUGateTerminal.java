/*
 * Creates IFDSIMAPDUGateSession objects on SwpCard virtual cards, either standalone or under an
 * IFDSIMMultiInterfaceTerminal parent. It forwards IFDSIM start and stop requests to that parent.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;

/**
 * IFDSIM APDU Gate terminal for establishing sessions via IFDSIMMultiInterfaceTerminal for remote access.
 */
@Reusable
public class IFDSIMAPDUGateTerminal extends IFDSIMAPDUTerminal<SwpCard> {
	
    /**
     * Constructor.
     * 
     * @param aSubType Optional sub type
     */
    public IFDSIMAPDUGateTerminal(@LogFormat(prefix="subtype=") String aSubType) {
    	super(SwpCard.class, aSubType);
    }

	protected IFDSIMAPDUGateTerminal(@LogFormat(prefix="parent=") IFDSIMMultiInterfaceTerminal aParentTerminal, @LogFormat(prefix="subtype=") String aSubType) {
		super(aParentTerminal, SwpCard.class, aSubType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public APDUSession createSession(TestContext aTestContext, @LogFormat(prefix="logical_channel=") int aLogicalChannel) {
		if (isClosed()) {
			throw new IllegalStateException(this + " is closed");
		}
				
		IFDSIMAPDUGateSession session = aTestContext.createSession(IFDSIMAPDUGateSession.class, this, aLogicalChannel);
		// An interfaceID of 0 means none is assigned yet; the first session gets a new unique ID
		// and every later session from this terminal reuses it, so all share one physical
		// interface in the log.
		if (interfaceID==0) {
    		interfaceID = Session.createUniquePhysicalInterfaceID();	
    	}
		session.setPhysicalInterfaceID(interfaceID);
		return session;
    }
    
    /**
     * Both IFDSIM controls act through the parent terminal returned by getParentTeminal.
     */
    public void stopIFDSIM() {    	
    	getParentTeminal().disconnectAndStopIFDSIM();
    }
    
    public void startIFDSIM() {
    	getParentTeminal().startAndConnectToIFDSIM();    	
    }
}
