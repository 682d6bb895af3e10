/*
 * Runs ISO 7816 APDU sessions over a PCSCTerminal, mapping the session's connect, reset, transmit
 * and disconnect steps onto the terminal's PC/SC calls. Reset modes beyond a plain reset, and PPS
 * exchanges, are not carried out: depending on unsupportedResetBehavior they are passed over
 * silently or logged, and the card is still connected. When the terminal negotiated T=0,
 * extended-length commands are rebuilt as short commands or a chain of ENVELOPE commands, each
 * sent through the private transmit helper, which merges their timings into one response.
 * Connection state lives in the terminal, not in the session.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.util.concurrent.TimeUnit;

public class PCSCAPDUSession extends APDUSession {

    private PCSCTerminal terminal;

    protected PCSCAPDUSession(PCSCTerminal terminal, int sessionID) {
        super(sessionID);
        this.terminal = terminal;
        // createSession assigns the terminal a unique interface ID before building a session, so
        // sessions on one terminal share this ID when tagging log sequence numbers.
        this.physicalInterfaceID = terminal.interfaceID;
    }

    @Override
    protected ATR connectRaw() {
        // Only a plain reset is available through PC/SC, so the other modes fall back to it.
        switch (resetMode) {
            case RESET_ONLY:
                return terminal.connect(resetType);
            case RESET_PLUS_PPS:
            case FULL_RESET:
                // Even ERROR only logs and then connects anyway; only an unrecognised behaviour
                // value throws.
                switch (unsupportedResetBehavior) {
                    case IGNORE:
                        return terminal.connect(resetType);
                    case WARNING:
                    case ERROR:
                        final String msg = "reset mode " + resetMode.name() + " not supported.";
                        if (unsupportedResetBehavior == UnsupportedResetBehavior.WARNING)
                            LogUtil.logWarning(msg);
                        else
                            LogUtil.logError(msg);
                        return terminal.connect(resetType);
                    default:
                        throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
                }
            default:
                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
        }
    }

    @SuppressWarnings("fallthrough")
    @Override
    protected ATR resetRaw() {
        // Resetting needs a live connection; otherwise connectRaw would open a fresh one instead
        // of resetting.
        if (!isConnected()) {
            throw new IllegalStateException("terminal is not connected");
        }
        // Both reset types take the same path because terminal.connect receives resetType itself:
        // a cold reset disconnects and unpowers first, a warm reset goes through SCardReconnect.
        switch (resetType) {
            case COLD_RESET:
            case WARM_RESET:
                return connectRaw();
            default:
                throw new IllegalStateException("unknown reset type: " + resetType.name());
        }
    }

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) {
        // extended length APDUs cannot be sent directly with T=0 (protocol 1)
        if ((command instanceof ExtendedLengthAPDUCommand)
                && (terminal.currentProtocol == 1)) {
            switch (command.getCase()) {
                // Le is capped at 256, the short-form maximum, so an Le of 4096 becomes 256; the
                // rebuilt command is not extended-length, so the recursive transmitRaw skips this
                // block.
                case 2:
                    // recursive call to trim down to case2S
                    return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(), command.getP1(), command.getP2(),
                            Math.min(command.getLE(), 256)));
                case 3:
                case 4:
                    // Up to 255 data bytes fit a short command; longer data is split across
                    // ENVELOPE commands with INS 0xC2.
                    if (command.getDataFieldLength() > 255) {
                        APDUResponse response = null;
                        int seq = 1;
                        
                        Bytes dataField = new Bytes(command);
                        // Each pass sends up to 255 bytes from the start of dataField, so 600
                        // bytes go out as parts of 255, 255 and 90; passing the previous response
                        // merges their timings.
                        while(dataField.getLength() > 0) {
                            response = transmit(response, new APDUCommand("ENVELOPE [part " + seq++ + " of extended length APDU]", 0, 0xc2, 0, 0,
                                    dataField.extractRange(0, Math.min(dataField.getLength(), 255))));
                            // Any status word other than 9000 stops the chain and returns that
                            // part's response.
                            if (response.getSW() != (short) 0x9000) {
                                return response; // error
                            }
                        }
                        
                        // An ENVELOPE with no data marks the end of the chain; its response,
                        // carrying the merged timing, stands for the original command.
                        response = transmit(response, new APDUCommand("ENVELOPE [extended length APDU complete]", 0, 0xc2, 0, 0, 0));
                        
                        return response;
                    } else {
                        // recursive call to trim down to case 3S/4S
                        return transmit(null, new APDUCommand(command.getName(), command.getCLA(), command.getINS(), command.getP1(), command.getP2(),
                                command.getDataField()));
                    }
                default:
                    assert false : "cannot handle case " + command.getCase() + "E APDUs";
            }
        }

        APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);

        byte[] rawCommand = command.toByteArray();

        timing.start();
        byte[] rawResponse = terminal.transmit(rawCommand);
        timing.stop();
        
        return new APDUResponse(timing, rawResponse);
    }

    /**
     * Applies the logical channel transformer, logs and times each rebuilt command. Given an
     * earlier response, the result keeps the new response's data but carries the earlier timing
     * merged with the new one.
     */
    private APDUResponse transmit(APDUResponse oldResponse, APDUCommand command) {
        LogicalChannelTransformer logicalChannelTransformer = getCommandTransformer(LogicalChannelTransformer.class);
        if (logicalChannelTransformer != null) {
            command = logicalChannelTransformer.transform(command);
        }

        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        APDUResponse response = transmitRaw(command);
        LogUtil.logTiming(response.getTiming());

        return (oldResponse == null) ? response : new APDUResponse(oldResponse.getTiming().merge(response.getTiming()), response);
    }

    @Override
    protected PPS transmitRaw(PPS pps) {
        // The PPS is never sent to the card; it is returned unchanged, and the
        // unsupportedResetBehavior setting only decides whether this is logged.
        switch (unsupportedResetBehavior) {
            case IGNORE:
                break;
            case WARNING:
            case ERROR:
                final String msg = "sending PPS not supported.";
                if (unsupportedResetBehavior == UnsupportedResetBehavior.WARNING)
                    LogUtil.logWarning(msg);
                else
                    LogUtil.logError(msg);
                break;
            default:
                throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
        }

        return pps;
    }

    @Override
    protected void disconnectRaw() {
        terminal.disconnect();
    }

    @Override
    public boolean isConnected() {
        return terminal.isConnected();
    }
}
