package com.melnerio.offcard.trex.usb;

/**
 * Codes are grouped by their high byte: 0x1xx API, 0x2xx port, 0x3xx device, 0x4xx hardware. Each
 * group value is itself a member.
 */
public enum USBErrorCodes {

    ERROR_NONE(0x0),

    ERROR_TRANSFER_PENDING(0x1),

    // API Error
    ERROR_API_GROUP(0x100),

    /**
     * The function call has invalid parameter
     */
    ERROR_WRONG_PARAMS(0x101),

    /**
     * The function call was cancelled by a call to reset() or close()
     */
    ERROR_CALL_CANCELLED(0x102),

    /**
     * The device has not been opened with a call to open() yet
     */
    ERROR_NOT_OPENED(0x103),

    /**
     * The ioctl 'Wait' function returned timeout
     */
    ERROR_TIMEOUT(0x104),

    // USB port error
    ERROR_PORT_GROUP(0x200),

    /**
     * The port could not provide power to the device
     */
    ERROR_PORT_NO_POWER(0x201),

    /**
     * The port was about to establish a new device connection, but but the new device was detached during the process
     */
    ERROR_PORT_NO_CONNECT(0x202),

    // USB device error
    ERROR_DEVICE_GROUP(0x300),

    /**
     * The USB device took too long to respond
     */
    ERROR_DEVICE_TIMEOUT(0x301),

    /**
     * The USB device issued a STALL signal
     */
    ERROR_DEVICE_STALL(0x302),

    /**
     * The USB device flooded the bus
     */
    ERROR_DEVICE_BABBLE(0x303),

    /**
     * The USB device did not respond
     */
    ERROR_DEVICE_BAD_XFER(0x304),

    /**
     * The USB device responded with a corrupted packet
     */
    ERROR_DEVICE_CRC_ERROR(0x305),

    /**
     * The USB device responded with a corrupted packet
     */
    ERROR_DEVICE_BITSTUFF_ERROR(0x306),

    // Gerät hängt oder funkt nicht
    ERROR_HARDWARE_GROUP(0x400),

    ERROR_HARDWARE_NOT_RESPONDING(0x401),
    
    /**
     * Gerät hat einen Assert getriggert
     */
    ERROR_HARDWARE_FIRMWARE_ASSERT(0x402),


    /**
     * 0x1000 lies outside every group. It is the fallback for codes with no matching member.
     */
    ERROR_NOT_SPECIFIED(0x1000);

    private int value = 0;

    private USBErrorCodes() {

    }

    private USBErrorCodes(int aValue) {
        value = aValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search for an exact value match. Any unknown code maps to ERROR_NOT_SPECIFIED, so
     * callers must keep the raw int to avoid losing it.
     */
    public static USBErrorCodes getErrorCode(int code)
    {
        for (USBErrorCodes type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        return ERROR_NOT_SPECIFIED;
    }

    public static void main(String[] args) {

        for (USBErrorCodes type : values()) {

            // Prints each member with four hex digits, e.g. "ERROR_DEVICE_STALL  = 0x0302".
            System.out.printf("Value: %s  = 0x%04X %n", type, type.value);
        }

    }
}
