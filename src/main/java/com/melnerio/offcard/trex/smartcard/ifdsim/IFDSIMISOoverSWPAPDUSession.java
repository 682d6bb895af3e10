/*
 * Runs ISO 7816 APDUs over SWP by delegating to a parent FullHCI session. Each command is wrapped
 * in an instruction 16 HCI event, and the reply is read back from the events that follow. Connect,
 * reset, disconnect, connection state and card access all go to the parent. PPS cannot be sent: it
 * is only reported according to unsupportedResetBehavior and echoed back.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class IFDSIMISOoverSWPAPDUSession extends APDUSession {
    protected final IFDSIMFullHCISession parentsession;

    protected IFDSIMISOoverSWPAPDUSession(IFDSIMFullHCISession session, int logicalChannel) {
        super(logicalChannel);
        // Defaults to a warm reset without PPS.
        setResetMode(ResetMode.RESET_ONLY);
        setResetType(ResetType.WARM_RESET);
        parentsession = session;
    }

    @Override
    public void setPacketTimeout(int timeout) {
        super.setPacketTimeout(timeout);
        // The timeout is also forwarded to the parent, when there is one, so its reads use it.
        if (parentsession != null) {
            parentsession.setPacketTimeout(timeout);
        }
    }

    @Override
    protected ATR connectRaw() {
        return parentsession.connectToISOoverSWP();
    }

    @Override
    protected ATR resetRaw() {
        return parentsession.fullReset();
    }

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) throws IOException {
        HCIEvent toSend = new HCIEvent(16, command.toByteArray());
        HCIEvent toReceive = null;
        APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
        // The timing spans the send and every read up to the last event received.
        timing.start();
        parentsession.transmit(toSend, false);

        // keep reading while the card sends instruction 17 events
        do {
            toReceive = null;
            try {
                // A NullPointerException while reading counts as no event and ends the loop.
                toReceive = parentsession.transmit(0);
            } catch (NullPointerException e) {
                /* ignore */
            }
        } while (toReceive != null && toReceive.getInstruction() == 17);
        timing.stop();

        byte[] data;
        // Any outcome other than an instruction 16 event, including no event at all, yields a
        // fixed one-byte response, so the data is never null.
        if (toReceive != null && toReceive.getInstruction() == 16) {
            data = Arrays.copyOfRange(toReceive.toByteArray(), 1, toReceive.getLength());  // drop the leading byte of the event
        } else {
            data = new byte[] { 0x33 };
        }

        APDUResponse response = new APDUResponse(timing, data);

        // Matching is on the exact command name and status 9000, so the parent's contactless state
        // changes only for these two successful SET STATUS commands.
        if (command.getName() != null && command.getName().equals("SET STATUS [disable proximity-based interface]") &&
                response.getSW() == (short) 0x9000) {
            parentsession.fakeDisabledContactless(true);
        }
        if (command.getName() != null && command.getName().equals("SET STATUS [enable proximity-based interface]") &&
                response.getSW() == (short) 0x9000) {
            parentsession.fakeDisabledContactless(false);
        }

        LogUtil.logSequenceNumber(physicalInterfaceID, "receive");

        return response;
    }

    @Override
    protected PPS transmitRaw(PPS command) {
        // Every known behavior returns the request itself as the response; an unknown behavior
        // throws IllegalStateException.
        switch (unsupportedResetBehavior) {
            case ERROR:
                LogUtil.logError("sending PPS not supported.");
                break;
            case WARNING:
                LogUtil.logWarning("sending PPS not supported.");
                break;
            case IGNORE:
                /* ignore */
                break;
            default:
                throw new IllegalStateException(
                    "unknown unsupported reset behavior: " + unsupportedResetBehavior.name()
                );
        }
        return command;
    }

    @Override
    protected void disconnectRaw() {
        parentsession.disconnectFromISOoverSWP();
    }

    @Override
    public boolean isConnected() {
        return parentsession.isConnectedToISOoverSWP();
    }

    @NotLogged
    public SwpCard getCard() {
        return parentsession.getCard();
    }
}
