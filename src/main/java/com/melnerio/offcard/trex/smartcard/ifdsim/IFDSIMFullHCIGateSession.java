/*
 * Exposes one gate of a shared full HCI session as an HCIGateSession. Connect, disconnect and
 * reset pass through to the shared session, and listeners are registered with it under this gate.
 * Outgoing events go on the pipe that pipeMap assigns to the gate. The command transmit returns
 * null, and the proprietary transmit sends nothing.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.smartcard.etsi.HCICommand;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIListener;
import com.melnerio.offcard.trex.smartcard.etsi.HCIProprietary;
import com.melnerio.offcard.trex.smartcard.etsi.HCIResponse;

public class IFDSIMFullHCIGateSession extends HCIGateSession<IFDSIMHCISession> {
	
	IFDSIMFullHCISession.GateType gate;
	IFDSIMFullHCISession fullHciSession;
	/**
	 * Tracks only this wrapper's connect and disconnect calls, not the state of the shared
	 * session.
	 */
	boolean connected = false;
	
	public IFDSIMFullHCIGateSession(final IFDSIMFullHCISession fullHciSession, final IFDSIMFullHCISession.GateType gate) {
		this.fullHciSession = fullHciSession;
		physicalInterfaceID = fullHciSession.getPhysicalInterfaceID();
		this.gate = gate;
	}
	
	@Override
	public int getGate() {
		return gate.getGate();
	}

	@Override
	public void setListener(HCIListener listener) {
		// The listener is stored on the shared session and keyed by gate, so events arriving for
		// this gate reach it.
		fullHciSession.setListener(listener, gate);
	}
	
	@Override
	protected Object connectRaw() {
		fullHciSession.connect();
		connected = true;
		return null;
	}

	@Override
	protected void disconnectRaw() {
		connected = false;
		fullHciSession.disconnect();
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	protected Object resetRaw() {
		fullHciSession.fullReset();
		return null;
	}

	@Override
	protected HCIResponse transmitRaw(HCICommand command) {
		return null;
	}

	@Override
	protected void transmitRaw(HCIEvent event) {
		fullHciSession.transmit(event, IFDSIMFullHCISession.pipeMap.get(gate));
	}

	@Override
	protected void transmitRaw(HCIProprietary proprietary) {
	}

}
