/*
 * Adapts the generic APDU session to a USB device that speaks ICCD over bulk transfers. The
 * constructor wires a USB session, an IccdBulkCommandSet and a data manager together. connectRaw
 * and resetRaw open or reset the USB device, refresh the data manager's device descriptor,
 * optionally wait, then power the card on and wrap its answer as an ATR. APDUs pass straight
 * through the command set, while PPS and the richer reset modes are only reported according to the
 * configured unsupported-reset behavior.
 */
package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.trex.usb.USBDataManager;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTerminal;

public class IccdBulkAPDUSession extends APDUSession {

    protected USBSession   usbSession   = null;
    protected USBTerminal<?, ?, ?, ?> usbTerminal = null;
    protected IccdBulkCommandSet cmdSet        = null;
    protected USBDataManager     dataMgr       = null;

    protected IccdBulkAPDUSession(int sessionID) {
        super(sessionID);

        TestContext context = getTestContext();
        // The terminal is looked up by the fixed alias "USBTerminal", so this expects a USB
        // terminal registered under that name before the session is built; the USB session it
        // creates backs every later call here.
        usbTerminal = USBTerminal.getInstanceByAlias("USBTerminal");
        usbSession = usbTerminal.createSession(context);

        // The command set and the data manager share usbSession, so connect, reset and every ICCD
        // message go over the same device handle.
        cmdSet = context.createCommandSet(IccdBulkCommandSet.class, usbSession);
        dataMgr = cmdSet.createUSBDataManager(usbSession);
        physicalInterfaceID = usbSession.getPhysicalInterfaceID();

        // Transfer mode 1 is the same value IccdBulkTestCase selects before it sends ICCD
        // messages.
        usbSession.setTransferMode(1);

    }

    @Override
    protected ATR connectRaw() {
        // open USB device on this session
        dataMgr.setDeviceDescriptor(usbSession.connect());

        // insert delay for cold-reset if necessary
        if (coldResetDelay > 0) {
            // coldResetDelay is passed to Thread.sleep in milliseconds; an interrupt only ends the
            // wait early, and the IccPowerOn below still follows.
            try {
                Thread.sleep(coldResetDelay);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // send IccPowerOn command and receive ATR
        IccdBulkResponse iccdResp = cmdSet.sendIccPowerOn();

        // The measured time of the IccPowerOn exchange becomes the ATR's activation time,
        // including whether that time is precise.
        Timing activationTime = iccdResp.getTiming();
        
        return new ATR(new ATRTiming(activationTime.getTotalTime(), activationTime.getTimeUnit(), activationTime.isPrecise(), APDUSession.ResetType.COLD_RESET), iccdResp.getApdu().toByteArray()); //Always return COLD_RESET
    }

    @Override
    protected ATR resetRaw() {
        // Reset needs an open USB session, because the descriptor refresh and the power-on below
        // both go through it.
        if (!isConnected()) {
            throw new IllegalStateException("terminal is not connected");
        }

        switch (resetMode) {
            case RESET_ONLY:
                break;
            // No PPS and no full reset are performed over ICCD bulk: these modes only produce the
            // configured warning or error log, then fall through to the same USB reset and
            // IccPowerOn as RESET_ONLY.
            case RESET_PLUS_PPS:
            case FULL_RESET:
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
                        throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
                }
                break;
            default:
                throw new IllegalStateException("unknown reset mode: " + resetMode.name());
        }

        // reset device
        dataMgr.setDeviceDescriptor(usbSession.reset());

        // insert delay for cold-reset if necessary
        if (coldResetDelay > 0) {
            try {
                Thread.sleep(coldResetDelay);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // send IccPowerOn command and receive ATR
        IccdBulkResponse iccdResp = cmdSet.sendIccPowerOn();

        Timing activationTime = iccdResp.getTiming();
        // As in connectRaw, the ATR is tagged COLD_RESET whatever resetMode was requested.
        return new ATR(new ATRTiming(activationTime.getTotalTime(), activationTime.getTimeUnit(), activationTime.isPrecise(), APDUSession.ResetType.COLD_RESET), iccdResp.getApdu().toByteArray());
    }

    @Override
    protected void disconnectRaw() {
        // The card is powered off before the USB device is closed, since the IccPowerOff message
        // needs the session to be open.
        cmdSet.sendIccPowerOff();
        usbSession.disconnect();
    }

    @Override
    @NotLogged
    public boolean isConnected() {
        return usbSession.isConnected();
    }

    @Override
    protected APDUResponse transmitRaw(APDUCommand command) {
        // The APDU is wrapped in an XfrBlock message, and the response returned keeps its status
        // word.
        return cmdSet.sendApdu(command);
    }

    @Override
    protected PPS transmitRaw(PPS pps) {
        // PPS reuses the unsupported-reset setting only to decide whether to log; nothing is sent
        // and the requested PPS is returned unchanged, as though the card had accepted it.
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
                throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
        }
        return pps;
    }

}
