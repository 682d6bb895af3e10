/*
 * Adapts an IFD-SIM SPI virtual card to the APDU session framework. Each reset sets the card's NAD
 * and optional frequency, handles the reset mode and type, and returns an ATR carrying the
 * measured timing but fixed bytes. APDUs go through the card's send operation with microsecond
 * timing, and PPS is never sent, only reported as unsupportedResetBehavior directs. Runtime
 * failures surface as IOException through @SneakyThrows.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SpiCard;
import com.melnerio.offcard.trex.core.logging.LogUtil;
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

public class IFDSIMSPIAPDUSession extends IFDSIMAPDUSession<SpiCard, IFDSIMSPITerminal> {


    @Override
    @SneakyThrows
    protected ATR resetInternal() {
        ATR reset;
        try {
            SpiCard vcard = terminal.getVirtualCard(false);

            ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

            if (vcard == null) {
                throw new IllegalStateException("terminal is not connected");
            }
            // The NAD is set to 0x21 on every reset, and the stored frequency is applied unless it
            // is -1, so both settings are renewed each time.
            IFDSIMInvoker.invoke(vcard, null, "setNad",(short)0x21);
            if(SPIfrequency!=-1){
                IFDSIMInvoker.invoke(vcard, null, "setFrequency", SPIfrequency);
            }
            // FULL_RESET and RESET_ONLY pass silently here; only RESET_PLUS_PPS is reported, and a
            // plain reset follows in every case.
            switch (resetMode) {
                case FULL_RESET:
                case RESET_ONLY:
                    break;
                case RESET_PLUS_PPS:
                    // PPS is not supported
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
                default:
                    throw new IllegalStateException("unknown reset mode: " + resetMode.name());
            }

            switch (resetType) {
                case COLD_RESET:
                    // Deactivates an active card, waits coldResetDelay milliseconds when positive,
                    // then times a single activation attempt with no retry.
                    if (IFDSIMInvoker.invoke(vcard, Boolean.class, "isActivated")) {
                        IFDSIMInvoker.invoke(vcard, null, "deactivate");
                    }
                    if (coldResetDelay > 0) {
                        try {
                            Thread.sleep(coldResetDelay);
                        } catch (InterruptedException ignore) {
                            // do nothing
                        }
                    }
                    timing.start();
                    IFDSIMInvoker.invoke(vcard, null, "activate");
                    timing.stop(APDUSession.ResetType.COLD_RESET);
                    break;
                case WARM_RESET:
                    // An inactive card gets a nested cold reset with the mode forced to
                    // RESET_ONLY, so the report is not repeated. The finally block restores both
                    // fields even if that reset fails, and the nested result is discarded.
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



            // The card's own ATR is fetched and its timing logged, but the returned ATR keeps only
            // that timing with the two bytes 0x3B 0x00, so callers never see the card's ATR bytes.
            reset = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(vcard, SCData.class, "getATR")));
            LogUtil.logTiming(reset.getTiming());
            return new ATR(reset.getTiming(), (byte)0x3B, (byte)0x00);
        } catch (RuntimeException ex) {
            throw new IOException("failed to reset SPI virtual card", ex);
        }
    }

    @Override
    @SneakyThrows
    protected APDUResponse transmitRawIFDSIM(APDUCommand command) {
        try {
            // Only the send call is timed; an IOException passes through unchanged and any other
            // exception is wrapped with the command text.
            APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
            SpiCard vcard = terminal.getVirtualCard(false);
            SCData toSend = IFDSIMMultiInterfaceTerminal.toSCData(command);
            timing.start();
            SCData toReceive = IFDSIMInvoker.invoke(vcard, SCData.class, "send", toSend);
            timing.stop();
            return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(toReceive));
        } catch (Exception ex) {
            throw ex instanceof IOException ? (IOException) ex
                    : new IOException("failed to send APDU " + command, ex);
        }
    }

    @Override
    protected ATR resetRaw() {
        return resetInternal();
    }

    @Override
    protected PPS transmitRaw(PPS pps) {
        // The PPS is only reported at the configured level and handed back unchanged, as if the
        // card had accepted it.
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

    /**
     * Frequency applied to the card on each reset, where -1 skips the call; the terminal sets it
     * when it creates the session, and it holds 0 until then.
     */
    private int SPIfrequency;
    public void setSPIFrequency(int frequency){
        SPIfrequency=frequency;
    }

    public IFDSIMSPIAPDUSession(IFDSIMSPITerminal terminal, int logicalChannel) {
        super(terminal, logicalChannel);

    }
}
