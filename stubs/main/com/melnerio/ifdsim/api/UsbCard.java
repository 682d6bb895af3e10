// Stand-in for the IFDSIM simulator's client API (not served): a USB smart-card device (ICCD) whose APDUs go to the socket card.
package com.melnerio.ifdsim.api;

/**
 * A virtual USB card: an ICCD device. Control transfers ({@link #sendTerminalData}) answer
 * GET_DESCRIPTOR and SET_CONFIGURATION; bulk messages ({@link #send}) power the socket card on
 * and off and carry APDUs (XfrBlock). {@link #getATR()} gives the device descriptor.
 */
public class UsbCard extends Card {

    /** USB error: the device stalls the request. */
    private static final int DEVICE_STALL = 0x302;

    private static final short[] DEVICE_DESCRIPTOR = {
        0x12, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x01
    };

    /** Endpoints used for bulk transfers. */
    public static class Settings {
        private int endpointSend;
        private int endpointReceive;

        public void setEndpointSend(int endpoint) {
            endpointSend = endpoint;
        }

        public void setEndpointReceive(int endpoint) {
            endpointReceive = endpoint;
        }
    }

    /** Low-level properties of the port. */
    public static class LowLevelTests {
        /** @return the port speed: 0 low, 1 full, 2 high speed */
        public int portSpeed() {
            return 1;
        }
    }

    public final Settings settings = new Settings();
    public final LowLevelTests llTests = new LowLevelTests();
    private int configuration;
    private int lastError;

    UsbCard(IfdsimInstance instance, String address) {
        super(instance, address);
    }

    /** @return the device descriptor */
    @Override
    public SCData getATR() {
        return new SCData(DEVICE_DESCRIPTOR);
    }

    /** @return 0 (no error) */
    public int setConfiguration(int value) {
        configuration = value;
        instance.addComment("card " + getIndex() + " configuration " + configuration);
        return lastError = 0;
    }

    public int getLastUSBError() {
        return lastError;
    }

    /**
     * Control transfer: an 8-byte setup packet.
     * @param setup bmRequestType, bRequest, wValue, wIndex, wLength
     * @return the data stage, empty if there is none or the request stalls (see {@link #getLastUSBError()})
     */
    public SCData sendTerminalData(SCData setup) {
        lastError = 0;
        int request = setup.getByte(1);
        if (request == 0x06 && setup.getByte(3) == 0x01) {
            int length = setup.getByte(6) | setup.getByte(7) << 8;
            return new SCData(DEVICE_DESCRIPTOR).left(Math.min(length, DEVICE_DESCRIPTOR.length));
        }
        if (request == 0x09 && setup.getByte(0) == 0x00) {
            setConfiguration(setup.getByte(2));
            return new SCData();
        }
        lastError = DEVICE_STALL;
        return new SCData();
    }

    /**
     * Bulk transfer of an ICCD message: 10-byte header (type, length, slot, sequence ...) and data.
     * @param message PC_to_RDR_IccPowerOn (62), IccPowerOff (63) or XfrBlock (6F)
     * @return the RDR_to_PC answer
     */
    @Override
    public SCData send(SCData message) {
        lastError = 0;
        short sequence = message.getByte(6);
        switch (message.getByte(0)) {
        case 0x62:
            super.activate();
            return block(0x80, sequence, 0, super.getATR());
        case 0x63:
            super.deactivate();
            return block(0x81, sequence, 1, new SCData());
        case 0x6F:
            return block(0x80, sequence, 0, super.send(message.mid(10, message.size() - 10)));
        default:
            lastError = DEVICE_STALL;
            return new SCData();
        }
    }

    private static SCData block(int type, short sequence, int status, SCData data) {
        SCData header = new SCData(new short[] {(short) type, (short) data.size(), 0, 0, 0, 0, sequence, (short) status, 0, 0});
        return header.append(data);
    }
}
