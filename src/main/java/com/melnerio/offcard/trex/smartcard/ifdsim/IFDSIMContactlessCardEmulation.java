/*
 * Emulates a contactless card over an HCI session of a simulated reader: connect, disconnect and
 * reset go to a gate session, while APDUs go straight to the reader's virtual SWP card. The
 * constructor creates the gate session for the chosen RF technology and completes only under
 * protocol 33 with type A or B. Each transmission sets the card protocol matching the technology,
 * activates the card once per HCI session and times the send. Work on the shared HCI session is
 * synchronized on that session object.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class IFDSIMContactlessCardEmulation extends CCEAPDUSession<IFDSIMHCISession> {

	/**
	 * Fixed ATR of bytes 3B 00 with zero timing, returned by every connect and reset because no
	 * ATR is read here.
	 */
	static final ATR DUMMY_ATR;
	/**
	 * Number passed to createSession and display name of the gate session, per technology; each of
	 * the four technologies listed has an entry in both unmodifiable maps.
	 */
	private static final Map<HCISession.RFTechnology, Integer> RF_2_GATE;
	private static final Map<HCISession.RFTechnology, String> RF_2_NAME;
	static {
		DUMMY_ATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false, APDUSession.ResetType.WARM_RESET), (byte)0x3b, (byte)0x00);
		Map<HCISession.RFTechnology, Integer> rf2gate = new EnumMap<>(HCISession.RFTechnology.class);
		Map<HCISession.RFTechnology, String> rf2name = new EnumMap<>(HCISession.RFTechnology.class);
		rf2gate.put(HCISession.RFTechnology.TYPE_A, 0x23);
		rf2name.put(HCISession.RFTechnology.TYPE_A, "Contactless Card Emulation Type A");
		rf2gate.put(HCISession.RFTechnology.TYPE_B, 0x21);
		rf2name.put(HCISession.RFTechnology.TYPE_B, "Contactless Card Emulation Type B");
		rf2gate.put(HCISession.RFTechnology.TYPE_B_, 0x22);
		rf2name.put(HCISession.RFTechnology.TYPE_B_, "Contactless Card Emulation Type B'");
		rf2gate.put(HCISession.RFTechnology.TYPE_F, 0x24);
		rf2name.put(HCISession.RFTechnology.TYPE_F, "Contactless Card Emulation Type F");
		RF_2_GATE = Collections.unmodifiableMap(rf2gate);
		RF_2_NAME = Collections.unmodifiableMap(rf2name);
	}

	/**
	 * Assigned only for type A or B; transmitRaw switches on it to pick the card protocol.
	 */
	private HCISession.RFTechnology type;
	private IFDSIMHCISession hciSession;
	private IFDSIMHCIGateSession gateSession;

	public IFDSIMContactlessCardEmulation(final IFDSIMHCISession hciSession, @LogFormat(prefix = "RF_technology=") HCISession.RFTechnology type, @LogFormat(prefix = "create/open_pipes=") HCISession.PipeHandling pipeHandling) {
		super(0);
		this.hciSession = hciSession;
		// Reports the same physical interface as the HCI session underneath.
		super.physicalInterfaceID = hciSession.getPhysicalInterfaceID();
		synchronized (hciSession) {
			gateSession = getTestContext().createSession(IFDSIMHCIGateSession.class, hciSession, RF_2_GATE.get(type), RF_2_NAME.get(type), pipeHandling);
			// The switch has no default, so CREATE_AND_OPEN_PIPE falls through untouched; for
			// example OPEN_PIPE under protocol 33 throws IllegalArgumentException.
			switch (pipeHandling) {
				case NONE:
				case CREATE_PIPE:
				case OPEN_PIPE:
					// protocol 33 is CEM
					if (this.hciSession.terminal.getProtocol() == 33) {
						throw new IllegalArgumentException("invalid pipe handling parameter: " + pipeHandling + " (must be " + HCISession.PipeHandling.CREATE_AND_OPEN_PIPE + " when \"Protocol=CEM\")");
					}
			}
			// Protocols 30 to 32 are rejected as unsupported and any value other than 33 as
			// unknown, so construction succeeds only under 33 with type A or B.
			switch (this.hciSession.terminal.getProtocol()) {
				case 30:
				case 31:
				case 32:
					throw new UnsupportedOperationException(
					"protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol()) );
				case 33:
					switch (type) {
						case TYPE_A:
						case TYPE_B:
							this.type = type;
							break;
						case TYPE_B_:
						case TYPE_F:
							throw new UnsupportedOperationException("RF technology " + type + " not supported when \"Protocol=CEM\"");
						default:
							// Reached for any technology value beyond the four named ones.
							throw new IllegalStateException("unknown RF technology: " + type.name());
					}
					break;
				default:
					StringBuilder errMsgBuilder = new StringBuilder();
					errMsgBuilder.append("unknown protocol: ").append(this.hciSession.terminal.getProtocol());
					// The name is appended only when the protocol number has one.
					String protocolName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(this.hciSession.terminal.getProtocol());
					if (protocolName != null) {
						errMsgBuilder.append(" (").append(protocolName).append(')');
					}
					throw new IllegalStateException(errMsgBuilder.toString());
			}
		}
	}

	@Override
	public HCIGateSession<IFDSIMHCISession> getGateSession() {
		return gateSession;
	}

	/**
	 * Connects the gate only; the card itself is activated by transmitRaw on its first send.
	 */
	@Override
	protected ATR connectRaw() {
		gateSession.connect();
		return DUMMY_ATR;
	}

	@Override
	protected void disconnectRaw() {
		gateSession.disconnect();
	}

	/**
	 * Requires both a connected gate and the HCI session's activation flag, which transmitRaw sets
	 * on its first send.
	 */
	@NotLogged
	@Override
	public boolean isConnected() {
		return gateSession.isConnected() && hciSession.cceActivated;
	}

	@Override
	protected ATR resetRaw() {
		gateSession.reset();
		return DUMMY_ATR;
	}

	/**
	 * Repeats the constructor's protocol check on each call, since the protocol is read from the
	 * terminal every time.
	 */
	@Override
	protected APDUResponse transmitRaw(final APDUCommand cmd) throws IOException {
		switch (hciSession.terminal.getProtocol()) {
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException(
						"protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(hciSession.terminal.getProtocol()));
			case 33:
				// Holding the HCI session's monitor keeps the protocol switch, activation and send
				// of one APDU from interleaving with other code that locks the same session.
				synchronized(hciSession) {
					try {
						APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
						// false uses the existing card without creating one.
						SwpCard virtualCard = hciSession.terminal.getVirtualCard(false);
						SCData command = IFDSIMMultiInterfaceTerminal.toSCData(cmd);
						SCData response;
						// card protocol 5 selects type A, 6 selects type B
						switch (type) {
							case TYPE_A:
								// The card protocol changes only when it differs, e.g. a card left
								// at 6 by a type B emulation is switched to 5 before a type A
								// send.
								if (IFDSIMInvoker.invoke(virtualCard, Integer.class, "getProtocol") != 5) {
									IFDSIMInvoker.invoke(virtualCard, null, "setProtocol", 5);
								}
								break;
							case TYPE_B:
								if (IFDSIMInvoker.invoke(virtualCard, Integer.class, "getProtocol") != 6) {
									IFDSIMInvoker.invoke(virtualCard, null, "setProtocol", 6);
								}
								break;
							case TYPE_B_:
							case TYPE_F:
								throw new UnsupportedOperationException("RF technology " + type + " not supported when \"Protocol=CEM\"");
							default:
								throw new IllegalStateException("unknown RF technology: " + type.name());
						}
						// The flag lives on the HCI session, so activation happens once for every
						// emulation sharing it and is not repeated after a protocol switch.
						if (!hciSession.cceActivated) {
							IFDSIMInvoker.invoke(virtualCard, null, "activate");
							hciSession.cceActivated = true;
						}
						// Timing covers only the send, not the protocol switch or activation.
						timing.start();
						response = IFDSIMInvoker.invoke(virtualCard, SCData.class, "send", command);
						timing.stop();
						return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(response));
					} catch (RuntimeException re) {
						throw new IOException("failed to send APDU " + cmd, re);
					}
				}
			default:
				StringBuilder errMsgBuilder1 = new StringBuilder();
				errMsgBuilder1.append("unknown protocol: ").append(hciSession.terminal.getProtocol());
				String protocolName1 = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(hciSession.terminal.getProtocol());
				if (protocolName1 != null) {
					errMsgBuilder1.append(" (").append(protocolName1).append(')');
				}
				throw new IllegalStateException(errMsgBuilder1.toString());
		}
	}

	@NotLogged
	public SwpCard getCard() {
		return hciSession.getCard();
	}

	/**
	 * The clone keeps the original's HCI and gate sessions, so both drive the same gate and card.
	 */
	@Override
	@NotLogged
	public synchronized IFDSIMContactlessCardEmulation clone() throws CloneNotSupportedException {
		IFDSIMContactlessCardEmulation clone = (IFDSIMContactlessCardEmulation) super.clone();
		clone.hciSession = hciSession;
		clone.gateSession = gateSession;
		return clone;
	}

}
