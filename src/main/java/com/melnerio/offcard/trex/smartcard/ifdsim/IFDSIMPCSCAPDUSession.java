/*
 * Adapts an IFD-SIM PC/SC virtual card to the APDU session framework. Resets drive the card's
 * activate, deactivate, reset and getATR operations through IFDSIMInvoker. APDUs go through its
 * send operation and are timed in microseconds, with SCData conversion done by
 * IFDSIMMultiInterfaceTerminal helpers. PPS is never sent: PPS requests, and reset modes other
 * than RESET_ONLY, are only reported as unsupportedResetBehavior directs. Runtime failures are
 * wrapped in IOException, which escapes through @SneakyThrows without a throws clause.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * APDU session for IFD-SIM PC/SC virtual cards.
 */
public class IFDSIMPCSCAPDUSession extends IFDSIMAPDUSession<Card, IFDSIMPCSCTerminal> {

    public IFDSIMPCSCAPDUSession(IFDSIMPCSCTerminal terminal, @LogFormat(prefix = "logical_channel=") int logicalChannel) {
        super(terminal, logicalChannel);
    }

    @Override
    protected ATR resetRaw() {
        // Raw reset and internal reset are the same here, and resetInternal calls back into this
        // method to run the nested cold reset that a warm reset may need.
        return resetInternal();
    }

    @Override
    @NotLogged
    @SneakyThrows
    protected APDUResponse transmitRawIFDSIM(APDUCommand command) {
        // Only the send call is timed, so conversion to and from SCData is left out of the
        // measured time; an IOException passes through unchanged and any other exception is
        // wrapped with the command text.
        try {
            APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
            Card vcard = terminal.getVirtualCard(false);
            SCData sendData = IFDSIMMultiInterfaceTerminal.toSCData(command);
            SCData responseData;
            timing.start();
            responseData = IFDSIMInvoker.invoke(vcard, SCData.class, "send", new Object[] { sendData });
            timing.stop();
            return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(responseData));
        } catch (Exception ex) {
            throw ex instanceof IOException ? (IOException) ex
                : new IOException("failed to send APDU " + command, ex);
        }
    }

    @Override
    protected PPS transmitRaw(PPS pps) {
        // No PPS reaches the card: the request is only reported at the configured level and
        // returned unchanged, so the caller sees it as accepted.
        switch (unsupportedResetBehavior) {
        case IGNORE:
            break;
        case WARNING:
            LogUtil.logWarning("sending PPS not supported.");
            break;
        case ERROR:
            LogUtil.logError("sending PPS not supported.");
            break;
        default:
            throw new IllegalStateException("unknown unsupported reset behavior: "
                    + unsupportedResetBehavior.name());
        }
        return pps;
    }

    @Override
    @NotLogged
    @SneakyThrows
    protected ATR resetInternal() {
        Card vcard;
        try {
            vcard = terminal.getVirtualCard(false);

            ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

            // A missing card raises IllegalStateException, which the outer catch turns into an
            // IOException.
            if (vcard == null) {
                throw new IllegalStateException("terminal is not connected");
            }

            // Only RESET_ONLY passes silently; FULL_RESET and RESET_PLUS_PPS are reported and then
            // still get a plain reset.
            switch (resetMode) {
            case FULL_RESET:
            case RESET_PLUS_PPS:
                // virtual PC/SC cards do not support PPS
                switch (unsupportedResetBehavior) {
                case IGNORE:
                    break;
                case WARNING:
                    LogUtil.logWarning("reset mode " + resetMode.name() + " not supported.");
                    break;
                case ERROR:
                    LogUtil.logError("reset mode " + resetMode.name() + " not supported.");
                    break;
                default:
                    throw new IllegalStateException("unknown unsupported reset behavior: "
                            + unsupportedResetBehavior.name());
                }
                break;
            case RESET_ONLY:
                break;
            default:
                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
            }

            switch (resetType) {
            case COLD_RESET:
                // A cold reset deactivates the card first if it is active, then waits
                // coldResetDelay milliseconds when that is positive; the wait lies outside the
                // timed span.
                if (IFDSIMInvoker.invoke(vcard, Boolean.class, "isActivated")) {
                    IFDSIMInvoker.invoke(vcard, null, "deactivate");
                }
                if (coldResetDelay > 0) {
                    try {
                        Thread.sleep(coldResetDelay);
                    } catch (InterruptedException doesNotHappen) {
                        // do nothing
                    }
                }
                timing.start();
                // A failed first activation is retried once, and if the retry succeeds the timing
                // covers both attempts; a second failure propagates and becomes an IOException.
                try {
                    IFDSIMInvoker.invoke(vcard, null, "activate");
                } catch (RuntimeException ex) {
                    // retry activation once
                    IFDSIMInvoker.invoke(vcard, null, "activate");
                }
                timing.stop(APDUSession.ResetType.COLD_RESET);
                break;
            case WARM_RESET:
                // An inactive card gets a nested cold reset first, with the mode forced to
                // RESET_ONLY so the unsupported-mode report is not repeated. The finally block
                // restores both fields even when that reset fails. The nested ATR is discarded,
                // and the timing below covers only the warm reset.
                if (!IFDSIMInvoker.invoke(vcard, Boolean.class, "isActivated")) {
                    // need to do a cold reset first
                    APDUSession.ResetMode mode = resetMode;
                    resetMode = APDUSession.ResetMode.RESET_ONLY;
                    resetType = APDUSession.ResetType.COLD_RESET;
                    try {
                        resetRaw();
                    } finally {
                        resetMode = mode;
                        resetType = APDUSession.ResetType.WARM_RESET;
                    }
                }
                timing.start();
                IFDSIMInvoker.invoke(vcard, null, "reset");
                timing.stop(APDUSession.ResetType.WARM_RESET);
                break;
            default:
                throw new IllegalStateException("unknown reset type: " + resetType.name());
            }

            // The ATR is read back after either reset type, and its protocol overwrites whatever a
            // nested cold reset stored in currentProtocol.
            ATR reset =
                new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(vcard, SCData.class, "getATR")));
            LogUtil.logTiming(reset.getTiming());
            currentProtocol = reset.getProtocolAfterATR();
            return reset;

        } catch (RuntimeException ex) {
            throw new IOException("failed to reset PC/SC virtual card", ex);
        }
    }

}
