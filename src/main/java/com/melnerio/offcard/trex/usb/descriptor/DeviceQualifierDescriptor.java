/*
 * Parses a 10-byte USB device qualifier descriptor from an SCData buffer and validates it while it
 * is being built. The constructor reads the version, class, packet-size, configuration-count and
 * reserved fields through the inherited getByte/getShort readers. It then sets the speed code and
 * stores the result of doContentCheck. The check records a message for each broken rule, and its
 * packet-size rules depend on the speed passed in. getPrintable renders the same fields as an
 * indented report, with USBUtil names for class, subclass and protocol.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBUtil;

public class DeviceQualifierDescriptor extends BaseDescriptor {

    int bcdUSB;
    /**
     * Unlike the device descriptor, there are no vendor, product or string-index fields; bReserved
     * is the final byte and is checked to be zero.
     */
    short bDeviceClass, bDeviceSubClass, bDeviceProtocol, bMaxPacketSize, bNumConfig, bReserved;
//--------------------------------------------------------------------------

    public DeviceQualifierDescriptor(SCData dscr, short speed) {
        // The raw buffer goes to the base class first, since the reads below and bLength and
        // bDescriptorType in the check depend on it.
        super(dscr);
        bcdUSB = 0;
        bDeviceClass = 0;
        bDeviceSubClass = 0;
        bDeviceProtocol = 0;
        bMaxPacketSize = 0;
        bNumConfig = 0;
        bReserved = 0;
        // parse needed values from descriptor
        bcdUSB = getShort(2);
        bDeviceClass = getByte(4);
        bDeviceSubClass = getByte(5);
        bDeviceProtocol = getByte(6);
        bMaxPacketSize = getByte(7);
        bNumConfig = getByte(8);
        bReserved = getByte(9);
        // Set before doContentCheck because the packet-size rules branch on it; there is no
        // one-argument constructor here, so callers always supply a speed.
        bDeviceSpeed = speed;
        // check content
        contentValid = doContentCheck();
    }
//--------------------------------------------------------------------------

    @Override
    public String getPrintable() {
        String sDeviceClass = USBUtil.getBaseClassName(bDeviceClass);
        // Subclass and protocol names are looked up relative to the class code.
        String sDeviceSubClass = USBUtil.getSubClassName(bDeviceClass, bDeviceSubClass);
        String sDeviceProtocol = USBUtil.getProtocolName(bDeviceClass, bDeviceSubClass, bDeviceProtocol);
        StringBuilder txt = new StringBuilder(512);
        txt.append("\n    === DEVICE QUALIFIER DESCRIPTOR ===");
        txt.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        txt.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        txt.append("\n    Spec Version = " + short2hex(getUSB()));
        txt.append("\n    Device Class = " + byte2hex(getDeviceClass()));
        txt.append(", " + sDeviceClass);
        txt.append("\n    Device Sub Class = " + byte2hex(getDeviceSubClass()));
        txt.append(", " + sDeviceSubClass);
        txt.append("\n    Device Protocoll = " + byte2hex(getDeviceProtocol()));
        txt.append(", " + sDeviceProtocol);
        txt.append("\n    MaxPacketSize = " + byte2hex(getMaxPacketSize()));
        txt.append("\n    Number of Configurations = " + byte2hex(getNumConfig()));
        txt.append("\n    Reserved = " + byte2hex(getReserved()));
        return txt.toString();
    }
//-------------------------------------------------------------------------------

    public int getUSB() {
        return bcdUSB;
    }
//-------------------------------------------------------------------------------

    public short getDeviceClass() {
        return bDeviceClass;
    }
//-------------------------------------------------------------------------------

    public short getDeviceProtocol() {
        return bDeviceProtocol;
    }
//-------------------------------------------------------------------------------

    public short getDeviceSubClass() {
        return bDeviceSubClass;
    }
//-------------------------------------------------------------------------------

    public short getMaxPacketSize() {
        return bMaxPacketSize;
    }
//-------------------------------------------------------------------------------

    public short getNumConfig() {
        return bNumConfig;
    }
//-------------------------------------------------------------------------------

    public short getReserved() {
        return bReserved;
    }
//-------------------------------------------------------------------------------

    @Override
    protected boolean doContentCheck() {
        String txt;
        contentCheckDone = true;
        // As in the device descriptor, the result is contentValid as it stands after all rules
        // have run; each failure adds a message and checking continues.
        contentValid = true;

        // major version must be 0x02 (=> 0x02xx)
        txt = String.format("Spec Version: High byte (value=0x%02X) is not 0x02", getHighByte(bcdUSB));
        // Only major version 2 passes, whatever the speed: 0x0200 is accepted, while 0x0110 is
        // reported.
        if ((getHighByte(bcdUSB) != 0x02)) {
            addErrorMessage(txt);
        }

        // Length of Descriptor = 10
        txt = String.format("Length of Descriptor (value=0x%02X) is not 0x0A", bLength);
        if ((bLength != 10)) {
            addErrorMessage(txt);
        }

        // DeviceQualifierDescriptor type = 0x06
        String sWrongType = "Wrong Descriptor Type ";
        txt = String.format("Descriptor type (value=0x%02X) is not DEVICE QUALIFIER (0x06)", bDescriptorType);
        if ((bDescriptorType != 0x06)) {
            addErrorMessage(txt);
        }

        // Defaults: DeviceSubClass = 0x00 for DeviceClass = 0x00
        if ((bDeviceClass == 0x00)) {
            txt = String.format("Device Sub Class (value=0x%02X) is not 0x00 for Device Class = 0", bDeviceSubClass);
            if ((bDeviceSubClass != 0x00)) {
                addErrorMessage(txt);
            }
        }

        // MaxPacketSizeSane ?
        txt = String.format("MaxPacketSize for High Speed (value=0x%02X) is not [0x08|0x10|0x20|0x40]", bMaxPacketSize);
        // Speed 2 accepts any of 8, 16, 32 or 64 bytes, and speed 1 below accepts only 64; speed 0
        // or any other code skips the packet-size rules entirely.
        if (bDeviceSpeed == 2) {
            if ( (bMaxPacketSize != 0x08) &&
                 (bMaxPacketSize != 0x10) &&
                  (bMaxPacketSize != 0x20) &&
                  (bMaxPacketSize != 0x40) ) {
                addErrorMessage(txt);
            }
        }

        // MaxPacketSizeSane ?
        txt = String.format("MaxPacketSize for Full Speed (value=0x%02X) is not 0x40", bMaxPacketSize);
        if (bDeviceSpeed == 1) {
            if ((bMaxPacketSize != 0x40)) {
                addErrorMessage(txt);
            }
        }

        txt = String.format("Number of Configurations (value=0x%02X) must be greater than 0", bNumConfig);
        // Zero configurations is the only count reported.
        if ((bNumConfig == 0x00)) {
            addErrorMessage(txt);
        }

        txt = String.format("Reserved (value=0x%02X) is not 0", bReserved);
        // Any nonzero reserved byte is reported, for example 0x01.
        if ((bReserved != 0x00)) {
            addErrorMessage(txt);
        }

        // DeviceClasses listed in USB-IF ?
        String sDeviceClassTxt = "Device class name must be listed in USB-IF";
        // No vendor rule and no class/subclass table apply here; this name lookup is the only
        // check on the class code beyond the class-0 default.
        if ((USBUtil.getBaseClassName(bDeviceClass).startsWith("==> WARNING: "))) {
            addErrorMessage(sDeviceClassTxt);
        }

        return contentValid;
    }
//------------------------------------------------------------------------
}
