/*
 * Emulates a contactless card over a shared full HCI session by wrapping each APDU in an HCI
 * event, sending it on the pipe mapped to the gate for the RF technology, and reading the reply
 * back from that same gate. connectRaw opens the shared session and sends the field-on and
 * card-activated events. disconnectRaw sends card-deactivated and field-off only while the shared
 * session is not faking a disabled contactless interface. Successful SET STATUS commands that
 * enable or disable the proximity interface turn that faking on or off.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class IFDSIMFullContactlessCardEmulation extends CCEAPDUSession<IFDSIMHCISession> {

	/**
	 * Fixed in the constructor; it selects both the outgoing pipe through pipeMap and the index
	 * that replies are read from.
	 */
	IFDSIMFullHCISession.GateType gate;
	IFDSIMFullHCISession fullHciSession;
	/**
	 * Set only by connectRaw and cleared by disconnectRaw, so the deactivation events are sent
	 * only after a connect.
	 */
	boolean connected = false;

	public IFDSIMFullContactlessCardEmulation(IFDSIMFullHCISession fullHciSession, @LogFormat(prefix = "RF_technology=") HCISession.RFTechnology technology) {
        super(0);
        this.fullHciSession = fullHciSession;
        physicalInterfaceID = fullHciSession.getPhysicalInterfaceID();
		// For example, TYPE_B selects CCE_B; a technology without a case here makes construction
		// throw.
		switch (technology) {
			case TYPE_A:
				gate = IFDSIMFullHCISession.GateType.CCE_A;
				break;
			case TYPE_B:
				gate = IFDSIMFullHCISession.GateType.CCE_B;
				break;
			case TYPE_B_:
				gate = IFDSIMFullHCISession.GateType.CCE_B_;
				break;
			case TYPE_F:
				gate = IFDSIMFullHCISession.GateType.CCE_F;
				break;
            default:
                throw new IllegalStateException("unknown RF technology: " + technology.name());
        }
    }

	@Override
	public HCIGateSession<IFDSIMHCISession> getGateSession() {
		return null;
	}

	@Override
	protected ATR connectRaw() {
		fullHciSession.connect();
		connected = true;
		fullHciSession.transmit(new HCIEvent("FIELD ON", (byte) 0x11), IFDSIMFullHCISession.pipeMap.get(gate));
		fullHciSession.transmit(new HCIEvent("CARD ACTIVATED", (byte) 0x13), IFDSIMFullHCISession.pipeMap.get(gate));
		return IFDSIMFullHCISession.DUMMY_ATR;
	}

	@Override
	protected ATR resetRaw() {
		return fullHciSession.fullReset();
	}

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) {

		// The payload is the command bytes plus one trailing zero byte, so a 5-byte command
		// becomes a 6-byte event with instruction 16.
		HCIEvent in = new HCIEvent(16, new Bytes(command.toByteArray()).append(new byte[]{0}).toByteArray());

		//CCE responses will be returned synchronously over pipe "gate", based on "in" being received over pipe "gate"
		HCIEvent out = null;
		APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);

		timing.start();
		fullHciSession.transmit(in, IFDSIMFullHCISession.pipeMap.get(gate));
		try {
			// A NullPointerException from this read leaves out null, which leads to the one-byte
			// fallback response below.
			out = fullHciSession.transmit(gate.getIndex());
		} catch (NullPointerException ignored) {
		}
		timing.stop();

		byte[] responseRaw;
		// A reply is used only if its instruction is 16; its first byte is dropped, keeping bytes
		// 1 up to getLength().
		if (out != null && out.getInstruction() == 16) {
			responseRaw = Arrays.copyOfRange(out.toByteArray(), 1, out.getLength());
		} else {
			responseRaw = new byte[]{(byte) 0x33};
		}

		final APDUResponse response = new APDUResponse(timing, responseRaw);
		if (command.getName() != null) {
			// The names must match exactly, and the flag changes only on status word 9000, so a
			// failed SET STATUS leaves it as it was.
			if (command.getName().equals("SET STATUS [disable proximity-based interface]") && response.getSW() == (short) 0x9000) {
				fullHciSession.fakeDisabledContactless(true);
			}
			if (command.getName().equals("SET STATUS [enable proximity-based interface]") && response.getSW() == (short) 0x9000) {
				fullHciSession.fakeDisabledContactless(false);
			}
		}
		LogUtil.logSequenceNumber(physicalInterfaceID, "receive");
		return response;
	}

	@Override
    protected void disconnectRaw() {
		// When the interface is faked as disabled, the deactivation and field-off events are
		// skipped, but the shared session is still disconnected.
		if (connected && !fullHciSession.isFakingDisabled()) {
			fullHciSession.transmit(new HCIEvent("CARD DEACTIVATED", (byte) 0x12), IFDSIMFullHCISession.pipeMap.get(gate));
			fullHciSession.transmit(new HCIEvent("FIELD OFF", (byte) 0x14), IFDSIMFullHCISession.pipeMap.get(gate));
		}
		connected = false;
        fullHciSession.disconnect();
    }

    @Override
    public boolean isConnected() {
		return connected;
	}
}
