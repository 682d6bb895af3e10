/*
 * Runs APDU and PPS traffic for a session against a VirtualTerminalIf instead of a physical
 * reader, implementing the raw connect, reset, transmit and PPS hooks of APDUSession. Connecting
 * opens the terminal and then resets it, and resetting may be followed by a PPS, depending on the
 * inherited resetMode. On T=0, extended length APDUs are rewritten as short APDUs or split into
 * ENVELOPE parts, each sent through transmit, which merges their timings. Inherited state such as
 * timeoutPacket, resetMode, protocol, divider and physicalInterfaceID controls each exchange.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ExtendedLengthAPDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

/**
 * A virtual smart card session
 */
public class VirtualApduSession extends APDUSession {

    /**
     * Single channel for connect, reset, PPS and APDU exchange, fixed at construction.
     */
    protected final VirtualTerminalIf terminal;

    public VirtualApduSession(final VirtualTerminalIf terminal, @LogFormat(prefix = "logical_channel=") final int logicalChannel) {
        super(logicalChannel);
        this.terminal = terminal;
    }

    /**
     * Feeds the sequence-number logging that transmit performs before each raw send.
     */
    public void setPhysicalInterfaceID(int physicalInterfaceID) {
        this.physicalInterfaceID = physicalInterfaceID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ATR connectRaw() {
        // The terminal must be connected first, because resetInternal throws IllegalStateException
        // when isConnected is false.
        terminal.connect();
        return resetInternal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void disconnectRaw() {
        terminal.disconnect();
    }

    /**
     * {@inheritDoc}
     */
    @NotLogged
    @Override
    public synchronized boolean isConnected() {
        return terminal.isConnected();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ATR resetRaw() {
        return resetInternal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected APDUResponse transmitRaw(final APDUCommand apdu) {
        // handle ISO7816-3 T=0 prior ISO7816-4 4.2 extended length APDUs
        if (apdu instanceof ExtendedLengthAPDUCommand && terminal.getProtocol() == ISO7816Protocol.T0) {
            switch (apdu.getCase()) {
                // case 2E
                case 2:
                    // transmit extended length APDU as single short length one
                    return transmit(null, new APDUCommand(apdu.getName(), apdu.getCLA(), apdu.getINS(), apdu.getP1(), apdu.getP2(), Math.min(apdu.getLE(), 256)));
                case 3:
                case 4: {
                    // case 3E, 4E

                    // send prolog if data field is larger than 255
                    if (apdu.getDataFieldLength() > 255) {
                        // The whole encoded APDU, header included, is cut into pieces of at most
                        // 255 bytes; a 600-byte encoding gives parts 1 to 3 of 255, 255 and 90
                        // bytes. The loop ends only when data becomes empty, so it relies on
                        // extractRange removing the bytes it returns. Any status word other than
                        // 9000 stops the sequence and is returned with the merged timing.
                        APDUResponse response = null;
                        final Bytes data = new Bytes(apdu);
                        int c = 1;
                        while (data.getLength() > 0) {
                            final APDUCommand prolog = new APDUCommand("ENVELOPE [part " + (c++) + " of extended length APDU]", 0x00, 0xC2, 0x00, 0x00, data.extractRange(0, Math.min(data.getLength(), 255)));
                            response = transmit(response, prolog);
                            // status words are signed, so 9000 is compared as a short
                            if (response.getSW() != (short) 0x9000) return response;
                        }
                        // A closing ENVELOPE with the same header marks the end of the parts; its
                        // response is returned with the timing of every part merged in.
                        final APDUCommand epilog = new APDUCommand("ENVELOPE [extended length APDU complete]", 0x00, 0xC2, 0x00, 0x00, 0x00);
                        return transmit(response, epilog);
                    } else {
                        // A data field of at most 255 bytes fits a short APDU, so it is sent as
                        // one, without the extended Le.
                        return transmit(null, new APDUCommand(apdu.getName(), apdu.getCLA(), apdu.getINS(), apdu.getP1(), apdu.getP2(), apdu.getDataField()));
                    }
                }
                default:
                    // With assertions disabled, other cases leave the switch and the extended APDU
                    // is sent unchanged below.
                    assert false : "cannot handle case " + apdu.getCase() + "E APDUs";
            }
        }
        final byte[] apduData = apdu.toByteArray();

        // set packet timeout and send apdu to card

        terminal.setPacketTimeout(timeoutPacket);
        final ByteResponse bytePapdu = terminal.send2Card(apduData);
        APDUResponse r = null;
        // Fewer than two bytes means there is no status word; the single byte goes to
        // VirtualTerminal.error, and the finally block still resets when a mute handler is
        // installed, even if that call throws.
        if (bytePapdu.getLength() < 2) {
            try {
                VirtualTerminal.error(bytePapdu.getByte(0));
            } finally {
                // do a reset if a VirtualCardMuteHandler is installed
                if (getAutoResponseHandler(VirtualCardMuteHandler.class) != null) {
                    reset();
                }
            }
        } else {
            final APDUTiming papduTiming = new APDUTiming(bytePapdu.getTiming().getTotalTime(),
                    bytePapdu.getTiming().getTimeUnit(), bytePapdu.getTiming().isPrecise());
            r = new APDUResponse(papduTiming, bytePapdu.toByteArray());
        }
        return r;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PPS transmitRaw(final PPS pps) {
        return terminal.handlePps(pps);
    }

    /**
     * Resets card.
     *
     * @return {@link ATR}
     */
    protected synchronized ATR resetInternal() {
        // Reset requires an open terminal; connectRaw connects before calling here.
        if (!isConnected()) {
            throw new IllegalStateException("terminal is not connected");
        }
        boolean sendPps;
        switch (resetMode) {
            case RESET_ONLY:
                sendPps = false;
                break;
            case RESET_PLUS_PPS:
                sendPps = true;
                break;
            // The virtual terminal has no full reset, so IGNORE, WARNING and ERROR all fall back
            // to reset plus PPS and differ only in what is logged.
            case FULL_RESET:
                switch (unsupportedResetBehavior) {
                    case IGNORE:
                        sendPps = true;
                        break;
                    case WARNING:
                        LogUtil.logWarning("reset mode " + resetMode.name() + " not supported.");
                        sendPps = true;
                        break;
                    case ERROR:
                        LogUtil.logError("reset mode " + resetMode.name() + " not supported.");
                        sendPps = true;
                        break;
                    default:
                        throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
                }
                break;
            default:
                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
        }
        // A cold reset is requested only for COLD_RESET; any other reset type gives a warm reset.
        final ATR atr = terminal.reset(this.resetType == ResetType.COLD_RESET);
        LogUtil.logTiming(atr.getTiming());
        if (sendPps) {
            // The PPS goes straight to terminal.handlePps, and its answer is discarded.
            transmitRaw(new PPS(protocol, divider));
        }
        return atr;
    }

    /**
     * transmits given command apdu to card, received response is combined with
     * given oldResponse
     *
     * @param oldResponse
     * @param commandAPDU
     * @return newResponse
     */
    protected APDUResponse transmit(APDUResponse oldResponse, APDUCommand commandAPDU) {
        // The logical channel encoding is applied here, so each ENVELOPE part and short rewrite
        // carries the session's channel.
        final LogicalChannelTransformer transformer = getCommandTransformer(LogicalChannelTransformer.class);
        final APDUCommand preparedCommandAPDU = transformer != null ? transformer.transform(commandAPDU) : commandAPDU;
        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        // Commands built in transmitRaw are plain APDUCommand instances, so this call skips the
        // T=0 branch unless the transformer returns an extended one.
        final APDUResponse newResponse = transmitRaw(preparedCommandAPDU);
        LogUtil.logTiming(newResponse.getTiming());
        // The status word and data come from the newest response, while the timing spans all
        // exchanges so far.
        return oldResponse == null ? newResponse : new APDUResponse(oldResponse.getTiming().merge(newResponse.getTiming()), newResponse);
    }

}
