/*
 * Parses an 18-byte USB device descriptor held in a USBResponse into its fields and validates it
 * while it is being built. Each constructor copies values out through the inherited
 * getByte/getShort readers. It finishes by storing the outcome of doContentCheck, so every
 * instance carries its validation result from creation. The check records a message through
 * addErrorMessage for each rule broken, and it applies a class-code table through
 * checkClassAndSubClass. getPrintable turns the same fields into an indented text report and uses
 * USBUtil to attach vendor and class names.
 */
package com.melnerio.offcard.trex.usb.descriptor;

import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBUtil;

/**
 *
 * <p>Title: USB Descriptor Parser. </p>
 * <p>Description: Parser for the device descriptor. </p>
 */
public class DeviceDescriptor extends BaseDescriptor {

    /**
     * Two-byte fields read through getShort; idVendor appears in error text as four hex digits,
     * and bcdUSB is split with getHighByte/getLowByte for the version rules.
     */
    int bcdUSB, idVendor, idProduct, bcdDevice;
    /**
     * One-byte fields read through getByte and held as short; iManufacturer, iProduct and
     * iSerialNumber are only printed, and no rule in doContentCheck examines them or
     * bDeviceProtocol.
     */
    short bDeviceClass, bDeviceSubClass, bDeviceProtocol, bMaxPacketSize, bNumConfig, iManufacturer, iProduct, iSerialNumber;
//--------------------------------------------------------------------------

    public DeviceDescriptor(USBResponse dscr, short speed) {
        // The raw response goes to the base class first, because every getByte/getShort call below
        // reads from it, and bLength and bDescriptorType used in the check are not set in this
        // class.
        super(dscr);
        bcdUSB = 0;
        bDeviceClass = 0;
        bDeviceSubClass = 0;
        bDeviceProtocol = 0;
        bMaxPacketSize = 0;
        idVendor = 0;
        idProduct = 0;
        bcdDevice = 0;
        iManufacturer = 0;
        iProduct = 0;
        iSerialNumber = 0;
        bNumConfig = 0;
        //  parse information given from descriptor
        bcdUSB = getShort(2);
        bDeviceClass = getByte(4);
        bDeviceSubClass = getByte(5);
        bDeviceProtocol = getByte(6);
        bMaxPacketSize = getByte(7);
        idVendor = getShort(8);
        idProduct = getShort(10);
        bcdDevice = getShort(12);
        iManufacturer = getByte(14);
        iProduct = getByte(15);
        iSerialNumber = getByte(16);
        bNumConfig = getByte(17);
        // Speed has to be stored before doContentCheck runs, because the packet-size and
        // high-speed version rules branch on it; the codes tested there are 0 for low, 1 for full
        // and 2 for high speed.
        bDeviceSpeed = speed;
        // check content
        contentValid = doContentCheck();
    }
//--------------------------------------------------------------------------

    public DeviceDescriptor(USBResponse dscr) {
        // 0xFF matches none of the speed codes 0, 1 or 2, so a descriptor built this way skips
        // every speed-dependent rule, and only the speed-independent checks can record messages.
        this(dscr, (short) 0xFF);
    }
//--------------------------------------------------------------------------
    // builds a descriptor and re-reads its leading fields

    public static DeviceDescriptor parseShortDeviceConstructor(USBResponse dscr) {
        // The one-argument constructor has already run the content check with speed 0xFF; reading
        // the fields again here does not rerun the check or change contentValid.
        DeviceDescriptor devDscr = new DeviceDescriptor(dscr);
        devDscr.bcdUSB = devDscr.getShort(2);
        devDscr.bDeviceClass = devDscr.getByte(4);
        devDscr.bDeviceSubClass = devDscr.getByte(5);
        devDscr.bDeviceProtocol = devDscr.getByte(6);
        devDscr.bMaxPacketSize = devDscr.getByte(7);
        return devDscr;
    }
//--------------------------------------------------------------------------

    @Override
    public String getPrintable() {
        // Whatever name USBUtil returns is printed as is; doContentCheck treats a name starting
        // with "==> WARNING: " as an unlisted vendor.
        String sCompany = USBUtil.getCompanyName(idVendor);
        String sDeviceClass = USBUtil.getBaseClassName(bDeviceClass);
        // Subclass and protocol names are looked up relative to the class code, so bDeviceClass is
        // passed along with them.
        String sDeviceSubClass = USBUtil.getSubClassName(bDeviceClass, bDeviceSubClass);
        String sDeviceProtocol = USBUtil.getProtocolName(bDeviceClass, bDeviceSubClass, bDeviceProtocol);
        // 512 is only an initial capacity; the builder grows if the report is longer.
        StringBuilder txt = new StringBuilder(512);
        txt.append("\n    === DEVICE DESCRIPTOR ===");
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
        txt.append("\n    ID of Vendor= " + short2hex(getIdVendor()) + ", " + sCompany);
        txt.append("\n    ID of Product= " + short2hex(getIdProduct()));
        txt.append("\n    Device Release = " + short2hex(getDeviceRelease()));
        txt.append("\n    Index of Manufacturer String = " + byte2hex(getIManufacturer()));
        txt.append("\n    Index of Product String = " + byte2hex(getIProduct()));
        txt.append("\n    Index of SerialNumber String = " + byte2hex(getISerialNumber()));
        txt.append("\n    Number of Configurations = " + byte2hex(getNumConfig()));
        return txt.toString();
    }
//--------------------------------------------------------------------------

    public int getDeviceRelease() {
        return bcdDevice;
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

    public int getIdProduct() {
        return idProduct;
    }
//-------------------------------------------------------------------------------

    public int getIdVendor() {
        return idVendor;
    }
//-------------------------------------------------------------------------------

    public short getIManufacturer() {
        return iManufacturer;
    }
//-------------------------------------------------------------------------------

    public short getIProduct() {
        return iProduct;
    }
    //-------------------------------------------------------------------------------

    public short getISerialNumber() {
        return iSerialNumber;
    }
//-------------------------------------------------------------------------------

    @Override
    protected boolean doContentCheck() {
        String txt;
        // contentValid starts true here, and the value returned at the end is whatever it holds
        // once every rule below has been tried.
        contentCheckDone = true;
        contentValid = true;

        // Length of Descriptor = 18
        txt = String.format("Length of Descriptor (value=0x%02X) is not 0x12", bLength);
        // The message is formatted before the test, so it is built even when the rule passes; each
        // failing rule records its own message and checking goes on, so one descriptor can collect
        // several messages.
        if ((bLength != 18)) {
            addErrorMessage(txt);
        }

        // DeviceDescriptor type = 0x01
        txt = String.format("Descriptor type (value=0x%02X) != DEVICE (0x01)", bDescriptorType);
        if ((bDescriptorType != 0x01)) {
            addErrorMessage(txt);
        }

        // SpecVersion ok ?
        // Major revision (byte High)
        txt = String.format("SpecVersion: USB major version (value=0x%02X) is not [0x01|0x02]", getHighByte(bcdUSB));
        // Only majors 1 and 2 pass; for example, bcdUSB 0x0300 gives high byte 0x03 and is
        // reported.
        if ((getHighByte(bcdUSB) != 0x01) && (getHighByte(bcdUSB) != 0x02)) {
            addErrorMessage(txt);
        }
        // Requirements for High Speed device
        if (bDeviceSpeed == 2) {
            // Major revision (byte High)
            txt = String.format("SpecVersion: USB major version for High Speed (value=0x%02X) is not 0x02", getHighByte(bcdUSB));
            // This rule adds to the general major check: bcdUSB 0x0110 on a speed-2 device passes
            // that one (major 1) but fails here.
            if ((getHighByte(bcdUSB) != 0x02)) {
                addErrorMessage(txt);
            }
        }
        // Special requirements for major revision == 1
        if (getHighByte(bcdUSB) == 0x01) {
            // minor revision (byte Low)
            txt = String.format("SpecVersion: USB minor version for major version = 1 (value=0x%02X) is not [0x00|0x01|0x10]", getLowByte(bcdUSB));
            // Under major 1, bcdUSB 0x0110 (low byte 0x10) passes, while 0x0120 (low byte 0x20) is
            // reported.
            if (
                    (getLowByte(bcdUSB) != 0x00) &&
                    (getLowByte(bcdUSB) != 0x01) &&
                    (getLowByte(bcdUSB) != 0x10) ) {
                addErrorMessage(txt);
            }
        }


        // DeviceClass ok ?
        // Defaults: DeviceSubClass = 0x00 for DeviceClass = 0x00
        if ((bDeviceClass == 0x00)) {
            txt = String.format("Device Sub Class (value=0x%02X) is not 0x00 for Device Class = 0", bDeviceSubClass);
            // checkClassAndSubClass applies the same rule for class 0, so a nonzero subclass there
            // records two messages.
            if ((bDeviceSubClass != 0x00)) {
                addErrorMessage(txt);
            }
        }

        // MaxPacketSize found correctly ?
        // Requirements for Low Speed
        if (bDeviceSpeed == 0) {
            txt = String.format("MaxPacketSize for Low Speed (value=0x%02X) is not 0x08", bMaxPacketSize);
            // Low speed allows exactly one size, so any value other than 8, even 0x40, is
            // reported.
            if ((bMaxPacketSize != 0x08)) {
                addErrorMessage(txt);
            }
        }
        // Requirements for Full Speed
        if (bDeviceSpeed == 1) {
            txt = String.format("MaxPacketSize for Full Speed (value=0x%02X) is not [0x08|0x10|0x20|0x40]", bMaxPacketSize);
            // At full speed, 0x18 fails all four comparisons and is reported, while 0x20 matches
            // one and passes.
            if (
                    (bMaxPacketSize != 0x08) &&
                    (bMaxPacketSize != 0x10) &&
                    (bMaxPacketSize != 0x20) &&
                    (bMaxPacketSize != 0x40) ) {
                addErrorMessage(txt);
            }
        }
        // Requirements for High Speed
        if (bDeviceSpeed == 2) {
            txt = String.format("MaxPacketSize for High Speed (value=0x%02X) is not 0x40", bMaxPacketSize);
            // High speed accepts only 64, so a value of 0x20 that full speed would allow is
            // reported here.
            if ((bMaxPacketSize != 0x40)) {
                addErrorMessage(txt);
            }
        }

        // Number of Configurations > 0
        txt = String.format("Number of Configurations (value=0x%02X) must be greater than 0", bNumConfig);
        // Zero is the only count reported; any value from 1 upward passes.
        if ((bNumConfig == 0x00)) {
            addErrorMessage(txt);
        }

        // presented values for ID of Vendor and DeviceClass are known ?
        // Company names listed in USB-IF ?
        txt = String.format("Company name (ID of Vendor=0x%04X) must be listed in USB-IF", idVendor);
        // An unknown vendor is detected only by the prefix of the returned name; there is no
        // separate lookup result.
        if ((USBUtil.getCompanyName(idVendor).startsWith("==> WARNING: "))) {
            addErrorMessage(txt);
        }
        // DeviceClasses listed in USB-IF ?
        String sDeviceClassTxt = "Device class name must be listed in USB-IF";
        if ((USBUtil.getBaseClassName(bDeviceClass).startsWith("==> WARNING: "))) {
            addErrorMessage(sDeviceClassTxt);
        }
        // Tests Class,SubClass
        checkClassAndSubClass(bDeviceClass, bDeviceSubClass);

        return contentValid;
    }
//------------------------------------------------------------------------

    private boolean checkClassAndSubClass(short classId, short subclassId) {
        String sSubClassTxt = "";
        // Matches the class code against a fixed table and stops at the first broken rule,
        // recording one message and returning false. Codes with no case fall to default and pass.
        // For example, class 239 with subclass 2 passes, while with subclass 4 it fails.
        switch (classId) {
            case 0:
            case 2:
            case 9:
                if (subclassId != 0x00) {
                    sSubClassTxt = String.format("DeviceSubClass (value=0x%02X) != 0x00 not allowed for %s", subclassId, USBUtil.getBaseClassName(classId));
                    addErrorMessage(sSubClassTxt);
                    return false;
                }
                break;

            // classes not allowed in a device descriptor
            case 1:
            // These codes are rejected whatever the subclass; for example, class 3 records one
            // message and returns false without looking at subclassId.
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 13:
            case 14:
            case 254:
                addErrorMessage("DeviceClass " + USBUtil.getBaseClassName(classId) + " not allowed in DeviceDescriptor");
                return false;

            case 220:
                if (subclassId != 0x01) {
                    sSubClassTxt = String.format("DeviceSubClass (value=0x%02X) != 0x01 not allowed for %s", subclassId, USBUtil.getBaseClassName(classId));
                    addErrorMessage(sSubClassTxt);
                    return false;
                }
                break;

            case 224:
                if (!USBUtil.isInSet(subclassId, 1L, 2L)) {
                    sSubClassTxt = String.format("DeviceSubClass (value=0x%02X) !=0x01|0x02 not allowed for %s", subclassId, USBUtil.getBaseClassName(classId));
                    addErrorMessage(sSubClassTxt);
                    return false;
                }
                break;

            case 239:
                if (!USBUtil.isInSet(subclassId, 1L, 2L, 3L)) {
                    sSubClassTxt = String.format("DeviceSubClass (value=0x%02X) != 0x01|0x02|0x03 not allowed for %s", subclassId, USBUtil.getBaseClassName(classId));
                    addErrorMessage(sSubClassTxt);
                    return false;
                }
                break;

            default:
                break;
        }
        // Reached for allowed combinations and for any class code without a case of its own.
        return true;
    }
//------------------------------------------------------------------------
}
