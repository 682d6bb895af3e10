/*
 * Runs USB traffic over an IFDSIM virtual card reached through an IFDSIMUSBTerminal, which owns
 * the process connection and the card. connectRaw must run first, because it stores the UsbCard
 * that reset, transmit and setEndpoints all use. Connect and reset read the ATR, set the
 * configuration and apply the endpoints. A static map shared by all sessions gives each
 * send/receive endpoint pair one lasting physical interface ID.
 */
package com.melnerio.offcard.trex.usb.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.UsbCard;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.usb.USBErrorCodes;
import com.melnerio.offcard.trex.usb.USBException;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * An IFDSIM session.
 */
public class IFDSIMUSBSession extends USBSession {

    /** IDs of connected endpoints. */
    private static final HashMap<Long, Integer> interfaceIDs = new HashMap<Long, Integer>();

    /** Terminal this session is attached to. */
    private IFDSIMUSBTerminal terminal;

    /** IFDSIM class info. */
    private UsbCard usbCard = null;

    /**
     * Creates a new session with a driver.
     * 
     * @param terminal
     *            the terminal to which the session is attached
     */
    public IFDSIMUSBSession( final IFDSIMUSBTerminal terminal) {
        this(terminal, 0, 0);
    }

    /**
     * Creates a new session with a driver and the given initial endpoints.
     * 
     * @param terminal
     *            the terminal to which the session is attached
     * @param sendEndpoint
     *            the initial send endpoint
     * @param receiveEndpoint
     *            the initial receive endpoint
     */
    public IFDSIMUSBSession( final IFDSIMUSBTerminal terminal, final int sendEndpoint,
        final int receiveEndpoint) {
        super(sendEndpoint, receiveEndpoint);
        this.terminal = terminal;

        // For non-negative endpoints, send goes in the high 32 bits and receive in the low 32
        // bits. For example, send 0x01 and receive 0x82 give 0x0000000100000082.
        long key = ((long) sendEndpoint << 32) | (receiveEndpoint & 0xffffffff);
        int ipID = 0;
        // The map is static, so it is locked against other sessions. A stored ID of 0 counts as
        // absent and gets a new ID.
        synchronized (interfaceIDs) {
            if (interfaceIDs.containsKey(key)) {
                ipID = interfaceIDs.get(key);
            }
            if (ipID == 0) {
                ipID = createUniquePhysicalInterfaceID();
                interfaceIDs.put(key, ipID);
            }
        }
        physicalInterfaceID = ipID;
    }

    /**
     * Converts a byte sequence to a ifdsim data sequence.
     * 
     * @param seq
     *            the byte sequence
     * @return the ifdsim data sequence
     */
    private static SCData toSCData( final ByteSequence seq) {
        byte[] arr = seq.toByteArray();
        int size = arr.length;
        short[] arr2 = new short[size];
        for (int i = 0; i < size; ++i) {
            // The mask keeps each byte unsigned in the short array, so byte 0xFF (-1) becomes 255,
            // not -1.
            arr2[i] = (short) (arr[i] & 0xff);
        }
        return new SCData(arr2);
    }

    @Override
    protected DeviceDescriptor connectRaw() {
        Card c = terminal.connect();
        // usbCard is replaced only when the terminal returns a UsbCard; otherwise it keeps its
        // previous value.
        if (c instanceof UsbCard) {
            usbCard = (UsbCard) c;
        }
        // The card's ATR is wrapped as a response; it becomes the content of the returned device
        // descriptor.
        USBResponse response = new USBResponse(usbCard.getATR(), new Timing());

        int err = usbCard.setConfiguration(configuration);
        // err is checked only when assertions are enabled; without them the configuration is
        // logged as set regardless.
        assert (err == 0) : ("Cannot set configuration to value " + configuration);
        LogUtil.logInfo(" ===> Configuration set to " + configuration);

        // Endpoints are applied only after the configuration has been set, in the same order
        // resetRaw uses.
        setEndpoints();

        return new DeviceDescriptor(response, (short) usbCard.llTests.portSpeed());
    }

    @Override
    protected void disconnectRaw() {
        terminal.disconnect();
    }

    @Override
    public boolean isConnected() {
        Card card = terminal.getCard();
        return card != null && card.isActivated();
    }

    @Override
    protected DeviceDescriptor resetRaw() {
        // The reset reuses the usbCard stored by connectRaw. Configuration and endpoints are set
        // again after every reset.
        USBResponse response = new USBResponse(terminal.reset().getATR(), new Timing());

        int err = usbCard.setConfiguration(configuration);
        assert (err == 0) : ("Cannot set configuration to value " + configuration);
        LogUtil.logInfo(" ===> Configuration set to " + configuration);

        setEndpoints();

        return new DeviceDescriptor(response, (short) usbCard.llTests.portSpeed());
    }

    @Override
    protected USBResponse transmitRaw( final USBRequest request) {
        final Timing t = new Timing();
        USBResponse response = null;
        SCData resp = null;
        t.start();
        try {
            // Mode 0 routes the request through sendTerminalData and mode 1 through send; any
            // other value fails.
            if (iMTransferMode == 0) {
                resp = usbCard.sendTerminalData(toSCData(request));
            }
            else if (iMTransferMode == 1) {
                resp = usbCard.send(toSCData(request));
            }
            else {
                throw new RuntimeException("Unknown transfer mode!");
            }
        }
        catch( RuntimeException e) {
            // Any runtime failure, including an unknown mode, becomes a USBException carrying the
            // card's last USB error code and the original exception as cause.
            int err = usbCard.getLastUSBError();
            throw (USBException) new USBException(err).initCause(e);
        }

        // A call that returns normally can still have failed, so the card's last USB error must
        // equal ERROR_NONE before resp is used.
        int err = usbCard.getLastUSBError();
        if (err == USBErrorCodes.ERROR_NONE.getValue()) {
            response = new USBResponse(resp.toByteArray(), t);
        }
        else {
            throw new USBException("Send error in sendUsbRequest", err);
        }
        t.stop();

        LogUtil.logInfo("Timing: " + t.getTotalTimeAs(TimeUnit.MILLISECONDS) + " ms");

        return response;
    }


    @Override
    public void setEndpoints( final int sendEndpoint, final int receiveEndpoint) {
        // usbCard must already be set by connectRaw before the endpoints are written here.
        usbCard.settings.setEndpointSend(sendEndpoint);
        LogUtil.logInfo(String.format(" ===> Send Endpoint set to 0x%02X", sendEndpoint));

        usbCard.settings.setEndpointReceive(receiveEndpoint);
        LogUtil.logInfo(String.format(" ===> Receive Endpoint set to 0x%02X", receiveEndpoint));

        // The key is built exactly as in the constructor, so a new endpoint pair reuses or
        // registers its shared physical interface ID.
        long key = ((long) sendEndpoint << 32) | (receiveEndpoint & 0xffffffff);
        int ipID = 0;
        synchronized (interfaceIDs) {
            if (interfaceIDs.containsKey(key)) {
                ipID = interfaceIDs.get(key);
            }
            if (ipID == 0) {
                ipID = createUniquePhysicalInterfaceID();
                interfaceIDs.put(key, ipID);
            }
        }
        physicalInterfaceID = ipID;
    }

}
