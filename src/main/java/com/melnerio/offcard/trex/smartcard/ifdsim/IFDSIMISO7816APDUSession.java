/*
 * Drives an ISO 7816 virtual card from the IFDSIM library through reflective IFDSIMInvoker calls,
 * turning connect, reset, APDU and PPS requests into card calls and wrapping each result with its
 * timing. connectRaw pushes any positive manual waiting times into the card, then calls
 * resetInternal, which also serves resetRaw. resetInternal reprograms protocol and clock,
 * activates or resets the card, parses the ATR, and then either negotiates a PPS through transmit
 * or applies the ATR's protocol. currentProtocol is shared by the reset and PPS paths. Runtime
 * failures are rewrapped as IOException and thrown unchecked through @SneakyThrows.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.CommandTimings;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.Sequence;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class IFDSIMISO7816APDUSession extends IFDSIMAPDUSession<Iso7816Card, IFDSIMISO7816Terminal> {
    public IFDSIMISO7816APDUSession(
        IFDSIMISO7816Terminal terminal,
        @LogFormat(prefix = "logical_channel=") int logicalChannel
    ) {
        super(terminal, logicalChannel);
    }

    @Override
    @SneakyThrows
    protected ATR connectRaw() {
        Iso7816Card virtualCard = terminal.getVirtualCard(true);

        // Each timing is applied only when positive, so zero or a negative value leaves the card's
        // own setting in place. The ATR waiting time lives in the sequence object fetched with
        // argument 1 and written back whole; the other four go straight onto the card settings.
        try {
            if (manualATRWaitingTime > 0) {
                Sequence sequence = IFDSIMInvoker.invoke(virtualCard, Sequence.class, "getSequence", 1);
                sequence.atrWaitingTime = manualATRWaitingTime;
                IFDSIMInvoker.invoke(virtualCard, null, "setSequence", sequence);
            }

            if (manualIWT > 0) {
                IFDSIMInvoker.invoke(virtualCard.settings, null, "setIwt", manualIWT);
            }

            if (manualWWT > 0) {
                IFDSIMInvoker.invoke(virtualCard.settings, null, "setWwt", manualWWT);
            }

            if (manualCWT > 0) {
                IFDSIMInvoker.invoke(virtualCard.settings, null, "setCwt", manualCWT);
            }

            if (manualBWT > 0) {
                IFDSIMInvoker.invoke(virtualCard.settings, null, "setBwt", manualBWT);
            }
        } catch (RuntimeException e) {
            throw new IOException("failed to apply manual timings", e);
        }

        // The timings are set before the reset, so the activation already runs under them.
        return resetInternal();
    }

    @Override
    protected ATR resetRaw() {
        return resetInternal();
    }

    @Override
    @NotLogged
    @SneakyThrows
    protected APDUResponse transmitRawIFDSIM(APDUCommand command) {
        try {
            IFDSIMISO7816APDUTiming timing = new IFDSIMISO7816APDUTiming();
            Iso7816Card virtualCard = terminal.getVirtualCard(false);
            SCData toSend = IFDSIMMultiInterfaceTerminal.toSCData(command);
            SCData toReceive;

            // The wall-clock start and stop bracket only the send call; stop then reads the card's
            // command timings, terminal type and protocol, which decide whether the card-reported
            // times replace the measured ones.
            timing.start();
            toReceive = IFDSIMInvoker.invoke(virtualCard, SCData.class, "send", toSend);
            timing.stop(
                IFDSIMInvoker.invoke(virtualCard, CommandTimings.class, "getCommandTimings"),
                IFDSIMInvoker.invoke(virtualCard, Integer.class, "getTerminal"),
                IFDSIMInvoker.invoke(virtualCard, Integer.class, "getProtocol")
            );

            return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(toReceive));
        } catch (Exception e) {
            // An IOException passes through unchanged; any other exception, checked or not, is
            // wrapped with the command text.
            throw e instanceof IOException ? (IOException) e : new IOException("failed to send APDU " + command, e);
        }
    }

    @Override
    @SneakyThrows
    protected PPS transmitRaw(PPS command) {
        try {
            IFDSIMISO7816PPSTiming timing = new IFDSIMISO7816PPSTiming();
            Iso7816Card virtualCard = terminal.getVirtualCard(false);
            SCData toSend = IFDSIMMultiInterfaceTerminal.toSCData(command);

            timing.start();
            // pps returns nothing, so the card's answer is read afterwards from the tpduout
            // buffer.
            IFDSIMInvoker.invoke(virtualCard, null, "pps", toSend);
            timing.stop(IFDSIMInvoker.invoke(virtualCard, CommandTimings.class, "getCommandTimings"));

            PPS response = new PPS(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(virtualCard.tpduout, SCData.class, "get")));
            // The protocol from the card's PPS reply becomes currentProtocol and is pushed to the
            // card, so later APDUs use it.
            currentProtocol = response.getProtocol();
            IFDSIMInvoker.invoke(virtualCard, null, "setProtocol", currentProtocol.getProtocolNumber());
            return response;
        } catch (RuntimeException e) {
            // Only runtime exceptions are wrapped here; checked ones from the invoker propagate
            // unchanged.
            throw new IOException("failed to send PPS " + command, e);
        }
    }

    @Override
    @NotLogged
    @SneakyThrows
    protected ATR resetInternal() {
        ATR atr;

        try {
            Iso7816Card virtualCard = terminal.getVirtualCard(false);
            ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);

            // The null check comes before any card call, so nothing is sent to a terminal that has
            // no card.
            if (virtualCard == null) {
                throw new IllegalStateException("terminal is not connected");
            }

            // Before every reset, protocol 0 and divider 372 are restored, which undoes a protocol
            // set by an earlier PPS or RESET_ONLY reset. Frequency (clock times 1000) and voltage
            // are reprogrammed only for FULL_RESET.
            IFDSIMInvoker.invoke(virtualCard, null, "setProtocol", 0);
            IFDSIMInvoker.invoke(virtualCard.settings, null, "setClockDivider", 372);
            if (resetMode == ResetMode.FULL_RESET) {
                IFDSIMInvoker.invoke(virtualCard.settings, null, "setFrequency", clock * 1000);
                IFDSIMInvoker.invoke(virtualCard.settings, null, "setVoltage", voltage);
            }

            switch (resetType) {
                case COLD_RESET:
                    // A cold reset first deactivates an active card, then waits coldResetDelay
                    // milliseconds via Thread.sleep; an interrupted sleep just ends the wait
                    // early. Only activate is timed.
                    if (IFDSIMInvoker.invoke(virtualCard, Boolean.class, "isActivated")) {
                        IFDSIMInvoker.invoke(virtualCard, null, "deactivate");
                    }
                    if (coldResetDelay > 0) {
                        try {
                            Thread.sleep(coldResetDelay);
                        } catch (InterruptedException e) {
                            /* ignore */
                        }
                    }
                    timing.start();
                    IFDSIMInvoker.invoke(virtualCard, null, "activate");
                    timing.stop(ResetType.COLD_RESET);
                    break;
                case WARM_RESET:
                    // A warm reset needs an activated card. Otherwise a nested cold reset runs
                    // through resetRaw in RESET_ONLY mode, so it sends no PPS and leaves frequency
                    // and voltage alone. The finally block restores mode and type even if that
                    // reset throws.
                    if (!IFDSIMInvoker.invoke(virtualCard, Boolean.class, "isActivated")) {
                        ResetMode temp = resetMode;
                        resetMode = ResetMode.RESET_ONLY;
                        resetType = ResetType.COLD_RESET;

                        try {
                            resetRaw();
                        } finally {
                            resetMode = temp;
                            resetType = ResetType.WARM_RESET;
                        }

                        // The nested RESET_ONLY reset ended by setting the card to its ATR
                        // protocol, so protocol and clock are reset again before the timed warm
                        // reset.
                        IFDSIMInvoker.invoke(virtualCard, null, "setProtocol", 0);
                        IFDSIMInvoker.invoke(virtualCard.settings, null, "setClockDivider", 372);
                        if (resetMode == ResetMode.FULL_RESET) {
                            IFDSIMInvoker.invoke(virtualCard.settings, null, "setFrequency", clock * 1000);
                            IFDSIMInvoker.invoke(virtualCard.settings, null, "setVoltage", voltage);
                        }
                    }
                    timing.start();
                    IFDSIMInvoker.invoke(virtualCard, null, "reset");
                    timing.stop(ResetType.WARM_RESET);
                    break;
                default:
                    throw new IllegalStateException("unknown reset type: " + resetType.name());
            }

            atr = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(virtualCard, SCData.class, "getATR")));
            LogUtil.logTiming(atr.getTiming());
            currentProtocol = atr.getProtocolAfterATR();
            // RESET_PLUS_PPS and FULL_RESET negotiate the configured protocol and divider through
            // transmit. RESET_ONLY keeps the ATR's protocol and tells the card about it.
            switch (resetMode) {
                case RESET_PLUS_PPS:
                case FULL_RESET:
                    transmit(new PPS(protocol, divider, atr));
                    break;
                case RESET_ONLY:
                    IFDSIMInvoker.invoke(virtualCard, null, "setProtocol", currentProtocol.getProtocolNumber());
                    break;
            }

            return atr;
        } catch (RuntimeException e) {
            throw new IOException("failed to reset ISO-7816 virtual card", e);
        }
    }
}
