package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBUtil;

/** SmartCard Descriptor */
public class SmartCardDescriptor extends ClassSpecificDescriptor {

    /** CCID Release as BCD value (e.g., 1.0 = 0x0100) */
    int bcdCCID = 0;

    /** Index of the highest available slot */
    short bMaxSlotIndex = 0;

    /** Indicates the voltages supported by the Smart Card Reader */
    short bVoltageSupport = 0;

    /** Mask that defines supported communication protocols */
    long dwProtocols = 0;

    /** Default ICC clock frequency */
    long dwDefaultClock = 0;

    /** Maximum supported ICC clock frequency */
    long dwMaximumClock = 0;

    /** Number of clock frequencies supported */
    short bNumClockSupported = 0;

    /** Default ICC DataRate */
    long dwDataRate = 0;

    /** Indicates the maximum data rate supported */
    long dwMaxDataRate = 0;

    /** Number of data rates supported */
    short bNumDataRatesSupported = 0;

    /** Maximum IFSD supported by reader or 0x00000000 if unspecified */
    long dwMaxIFSD = 0;

    /** Unsigned long - Synchronous Card support */
    long dwSynchProtocols = 0;

    /** Mask that defines the Smart Card Reader's mechanical characteristics and specifications. */
    long dwMechanical = 0;

    /** Mask that defines supported Smart Card Reader features */
    long dwFeatures = 0;

    /** Maximum message length that is acceptable by reader in one block of data */
    long dwMaxCCIDMessageLength = 0;

    /** Class specific get response */
    short bClassGetResponse = 0;

    /** Class specific envelope */
    short bClassEnvelope = 0;

    /** LCD Layout. This a coded 2 byte structure that defines the LCD display */
    int wLcdLayout = 0;

    /** Pin support */
    short bPINSupport = 0;

    /** Maximum number of slots able to handle busy state is a max value is specified */
    short bMaxCCIDBusySlots = 0;

    /** 0 = undefined, 1 = CCID, 2 = ICCD */
    int smartCardType = 0;

    /**
     * constructor method
     *
     * @param rootNode
     * @param smartcardType
     */
    public SmartCardDescriptor(SCData rootNode, int smartcardType) {
        super(0x0b, rootNode);
        if (!isDeviceDescriptorValid(0x0b, getDescriptorType())) {
            // A wrong type is only reported. Parsing continues and the object is still built from
            // the same data.
            System.err.println("Wrong descriptor type for SmartCard: " + byte2hex(getDescriptorType()));
        }
        // Offsets run without gaps: one byte for each b field, two for each short, four for each
        // int. The last field sits at offset 53, so the layout spans 54 bytes, the 0x36 that
        // doContentCheck requires of bLength.
        bcdCCID = this.getShort(2);
        bMaxSlotIndex = this.getByte(4);
        bVoltageSupport = this.getByte(5);
        dwProtocols = this.getInt(6);
        dwDefaultClock = this.getInt(10);
        dwMaximumClock = this.getInt(14);
        bNumClockSupported = this.getByte(18);
        dwDataRate = this.getInt(19);
        dwMaxDataRate = this.getInt(23);
        bNumDataRatesSupported = this.getByte(27);
        dwMaxIFSD = this.getInt(28);
        dwSynchProtocols = this.getInt(32);
        dwMechanical = this.getInt(36);
        dwFeatures = this.getInt(40);
        dwMaxCCIDMessageLength = this.getInt(44);
        bClassGetResponse = this.getByte(48);
        bClassEnvelope = this.getByte(49);
        wLcdLayout = this.getShort(50);
        bPINSupport = this.getByte(52);
        bMaxCCIDBusySlots = this.getByte(53);
        smartCardType = smartcardType;
        // an undefined type is derived from the low word of the features
        if (smartCardType == 0) {
            // A low feature word of exactly 0x840 marks the descriptor as ICCD (2). Every other
            // value, including 0, falls back to CCID (1).
            if (USBUtil.getLowWord(dwFeatures) == 0x840) {
                smartCardType = 2;
            } else {
                smartCardType = 1;
            }
        }
    }

    /**
     * constructor method
     *
     * @param rootNode
     */
    public SmartCardDescriptor(SCData rootNode) {
        // Passing 0 makes the constructor derive the type from the low word of dwFeatures.
        this(rootNode, 0);
    }

    /**
     * Get human readable SmartCard information
     *
     * @return String
     */
    @Override
    public String getPrintable() {
        // 512 is only the starting capacity; the builder grows if the text gets longer.
        StringBuilder tmpSb = new StringBuilder(512);
        String str = "";
        String strType;
        // Any type other than 1 or 2 is printed as undefined.
        switch (smartCardType) {
            case 1:
                strType = "Type CCID";
                break;
            case 2:
                strType = "Type ICCD";
                break;
            case 0:
                strType = "Type Undefined";
                break;
            default:
                strType = "Type Undefined";
        }
        tmpSb.append("\n    === SMARTCARD DESCRIPTOR (" + strType + ") ===");
        tmpSb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
        tmpSb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
        tmpSb.append("\n    CCID Spec Version = " + short2hex(getBcdCCID()));
        tmpSb.append("\n    Max Slot Index = " + byte2hex(getBMaxSlotIndex()));
        tmpSb.append("\n    Voltage Support = " + byte2hex(getBVoltageSupport()));
        // Only the exact values 1, 2 and 3 get a protocol name. Any other mask is printed in hex
        // alone.
        if (getDwProtocols() == 1) {
            str = " = T=0";
        }
        if (getDwProtocols() == 2) {
            str = " = T=1";
        }
        if (getDwProtocols() == 3) {
            str = " = T=0 and T=1";
        }
        tmpSb.append("\n    Protocols = " + int2hex(getDwProtocols()) + str);
        tmpSb.append("\n    Default Clock = " + int2hex(getDwDefaultClock()) + " = " + getDwDefaultClock());
        tmpSb.append("\n    Maximum Clock = " + int2hex(getDwMaximumClock()) + " = " + getDwMaximumClock());
        tmpSb.append("\n    Num Clock Supported = " + byte2hex(getBNumClockSupported()));
        tmpSb.append("\n    Data Rate = " + int2hex(getDwDataRate()) + " = " + getDwDataRate());
        tmpSb.append("\n    Max Data Rate = " + int2hex(getDwMaxDataRate()) + " = " + getDwMaxDataRate());
        tmpSb.append("\n    Num Data Rates Supported = " + byte2hex(getBNumDataRatesSupported()));
        tmpSb.append("\n    Max IFSD = " + int2hex(getDwMaxIFSD()) + " = " + getDwMaxIFSD());
        tmpSb.append("\n    Synch Protocols = " + int2hex(getDwSynchProtocols()));
        tmpSb.append("\n    Mechanical = " + int2hex(getDwMechanical()));
        // The high word selects the exchange level text. Values other than 0, 2 and 4 print the
        // features in hex with no text.
        int features_high = USBUtil.getHighWord(getDwFeatures());
        String strFeatures = "";
        if (features_high == 0) {
            strFeatures = " = Character level exchanges";
        }
        if ((features_high == 2)) {
            strFeatures = " = Short APDU level exchanges";
        }
        if (features_high == 4) {
            strFeatures = " = Short and extended APDU level exchanges";
        }
        tmpSb.append("\n    Features = " + int2hex(getDwFeatures()) + strFeatures);
        tmpSb.append("\n    Max CCID Message Length = " + int2hex(getDwMaxCCIDMessageLength()) + " = " + getDwMaxCCIDMessageLength());
        tmpSb.append("\n    Class Get Response = " + byte2hex(getBClassGetResponse()));
        tmpSb.append("\n    Class Envelope = " + byte2hex(getBClassEnvelope()));
        tmpSb.append("\n    LCD Layout = " + short2hex(getWLcdLayout()));
        tmpSb.append("\n    PIN Support = " + byte2hex(getBPINSupport()));
        tmpSb.append("\n    Max CCID Busy Slots = " + byte2hex(getBMaxCCIDBusySlots()));
        return tmpSb.toString();
    }

    /**
     * Access CCID Spec version
     *
     * @return CCID Spec. version
     */
    public int getBcdCCID() {
        return bcdCCID;
    }

    /**
     * Sets CCID Spec version
     *
     * @param value
     */
    public void setBcdCCID(int value) {
        bcdCCID = value;
    }

    /**
     * Access max slot index
     *
     * @return max. slot index
     */
    public short getBMaxSlotIndex() {
        return bMaxSlotIndex;
    }

    /**
     * Sets max. slot index
     *
     * @param bMaxSlotIndex
     */
    public void setBMaxSlotIndex(short bMaxSlotIndex) {
        this.bMaxSlotIndex = bMaxSlotIndex;
    }

    /**
     * Access Voltage Support
     *
     * @return Voltage support
     */
    public short getBVoltageSupport() {
        return bVoltageSupport;
    }

    /**
     * Sets voltage support
     *
     * @param bVoltageSupport
     */
    public void setBVoltageSupport(short bVoltageSupport) {
        this.bVoltageSupport = bVoltageSupport;
    }

    /**
     * Access dw Protocols
     *
     * @return dw protocols
     */
    public long getDwProtocols() {
        return dwProtocols;
    }

    /**
     * Sets dw Protocols
     *
     * @param dwProtocols
     */
    public void setDwProtocols(long dwProtocols) {
        this.dwProtocols = dwProtocols;
    }

    /**
     * Access dw default clock
     *
     * @return dw default clock
     */
    public long getDwDefaultClock() {
        return dwDefaultClock;
    }

    /**
     * Sets dw default clock
     *
     * @param dwDefaultClock
     */
    public void setDwDefaultClock(long dwDefaultClock) {
        this.dwDefaultClock = dwDefaultClock;
    }

    /**
     * Access dw maximum clock
     *
     * @return dw maximum clock
     */
    public long getDwMaximumClock() {
        return dwMaximumClock;
    }

    /**
     * Sets dw Maximum clock
     *
     * @param dwMaximumClock
     */
    public void setDwMaximumClock(long dwMaximumClock) {
        this.dwMaximumClock = dwMaximumClock;
    }

    /**
     * Access b number clock supported
     *
     * @return b number clock supported
     */
    public short getBNumClockSupported() {
        return bNumClockSupported;
    }

    /**
     * Sets b number clock supported
     *
     * @param bNumClockSupported
     */
    public void setBNumClockSupported(short bNumClockSupported) {
        this.bNumClockSupported = bNumClockSupported;
    }

    /**
     * Access dw data rate
     *
     * @return dw data rate
     */
    public long getDwDataRate() {
        return dwDataRate;
    }

    /**
     * Sets dw data rate
     *
     * @param dwDataRate
     */
    public void setDwDataRate(long dwDataRate) {
        this.dwDataRate = dwDataRate;
    }

    /**
     * Access dw max data rate
     *
     * @return dw max data rate
     */
    public long getDwMaxDataRate() {
        return dwMaxDataRate;
    }

    /**
     * Sets dwMax Data rate
     *
     * @param dwMaxDataRate
     */
    public void setDwMaxDataRate(long dwMaxDataRate) {
        this.dwMaxDataRate = dwMaxDataRate;
    }

    /**
     * Access b num data rates supported
     *
     * @return b num data rates supported
     */
    public short getBNumDataRatesSupported() {
        return bNumDataRatesSupported;
    }

    /**
     * Sets bNum data rates supported
     *
     * @param bNumDataRatesSupported
     */
    public void setBNumDataRatesSupported(short bNumDataRatesSupported) {
        this.bNumDataRatesSupported = bNumDataRatesSupported;
    }

    /**
     * Access max IFSD
     *
     * @return max IFSD
     */
    public long getDwMaxIFSD() {
        return dwMaxIFSD;
    }

    /**
     * Sets max. IFSD
     *
     * @param dwMaxIFSD
     */
    public void setDwMaxIFSD(long dwMaxIFSD) {
        this.dwMaxIFSD = dwMaxIFSD;
    }

    /**
     * Access synch protocol
     *
     * @return synch protocol
     */
    public long getDwSynchProtocols() {
        return dwSynchProtocols;
    }

    /**
     * Sets synch protocol
     *
     * @param dwSynchProtocols
     */
    public void setDwSynchProtocols(long dwSynchProtocols) {
        this.dwSynchProtocols = dwSynchProtocols;
    }

    /**
     * Access mechanical
     *
     * @return mechanical
     */
    public long getDwMechanical() {
        return dwMechanical;
    }

    /**
     * Sets mechanical
     *
     * @param dwMechanical
     */
    public void setDwMechanical(long dwMechanical) {
        this.dwMechanical = dwMechanical;
    }

    /**
     * Access features
     *
     * @return features
     */
    public long getDwFeatures() {
        return dwFeatures;
    }

    /**
     * Sets features
     *
     * @param dwFeatures
     */
    public void setDwFeatures(long dwFeatures) {
        // The type is set only in the constructor. Changing the features here does not reclassify
        // the descriptor as CCID or ICCD.
        this.dwFeatures = dwFeatures;
    }

    /**
     * Access max ccid message length
     *
     * @return max ccid message length
     */
    public long getDwMaxCCIDMessageLength() {
        return dwMaxCCIDMessageLength;
    }

    /**
     * Sets max message length
     *
     * @param dwMaxCCIDMessageLength
     */
    public void setDwMaxCCIDMessageLength(long dwMaxCCIDMessageLength) {
        this.dwMaxCCIDMessageLength = dwMaxCCIDMessageLength;
    }

    /**
     * Access b class get response
     *
     * @return b class get response
     */
    public short getBClassGetResponse() {
        return bClassGetResponse;
    }

    /**
     * Sets b class get response
     *
     * @param bClassGetResponse
     */
    public void setBClassGetResponse(short bClassGetResponse) {
        this.bClassGetResponse = bClassGetResponse;
    }

    /**
     * Access b class envelope
     *
     * @return b class envelope
     */
    public short getBClassEnvelope() {
        return bClassEnvelope;
    }

    /**
     * Sets b class envelope
     *
     * @param bClassEnvelope
     */
    public void setBClassEnvelope(short bClassEnvelope) {
        this.bClassEnvelope = bClassEnvelope;
    }

    /**
     * Access w lcd layout
     *
     * @return w lcd layout
     */
    public int getWLcdLayout() {
        return wLcdLayout;
    }

    /**
     * Sets lcd layout
     *
     * @param wLcdLayout
     */
    public void setWLcdLayout(int wLcdLayout) {
        this.wLcdLayout = wLcdLayout;
    }

    /**
     * Access b pin support
     *
     * @return b pin support
     */
    public short getBPINSupport() {
        return bPINSupport;
    }

    /**
     * Sets b pin support
     *
     * @param bPINSupport
     */
    public void setBPINSupport(short bPINSupport) {
        this.bPINSupport = bPINSupport;
    }

    /**
     * Access b max ccid busy slots
     *
     * @return b max ccid busy slots
     */
    public short getBMaxCCIDBusySlots() {
        return bMaxCCIDBusySlots;
    }

    /**
     * Sets Max. CCID busy slots
     *
     * @param bMaxCCIDBusySlots
     */
    public void setBMaxCCIDBusySlots(short bMaxCCIDBusySlots) {
        this.bMaxCCIDBusySlots = bMaxCCIDBusySlots;
    }

    /**
     * Content check : check if all values are allowed
     *
     * @return content valid
     */
    @Override
    protected boolean doContentCheck() {
        // Both flags are reset on every call, so each run starts out valid. Only the
        // addErrorMessage calls below record problems.
        contentCheckDone = true;
        contentValid = true;
        if (bLength != 0x36) {
            addErrorMessage("bLength != 0x36");
        }
        if (bDescriptorType != 0x21) {
            addErrorMessage("Descriptor type not 0x21");
        }
        // bcdCCID is BCD with 1.0 = 0x0100. So 0x0110 passes, and any value below 0x0100 fails.
        if (bcdCCID < 0x100) {
            addErrorMessage("CCID Spec. Release < 1.0");
        }
        // The detailed value checks run only for ICCD. CCID descriptors are checked only for
        // length, type and release. Any error found in doContentCheckIccd is reported through
        // addErrorMessage; its own return value is not used here.
        if (smartCardType == 2) {
            doContentCheckIccd();
        }
        return contentValid;
    }

    /**
     * Content check for ICCD descriptors
     *
     * @return true if no error was found
     */
    private boolean doContentCheckIccd() {
        // An ICCD may only expose slot index 0.
        if (bMaxSlotIndex > 0) {
            addErrorMessage(" Slot Index > 0");
        }
        if (bVoltageSupport != 0x01) {
            addErrorMessage("Voltage Support != 1");
        }
        // Exactly one protocol must be set. A mask of 3 (T=0 and T=1) is rejected here, even
        // though getPrintable can display it.
        if ((dwProtocols != 1) && (dwProtocols != 2)) {
            addErrorMessage("Protocols != T=0 or T=1");
        }
        // The messages give these values in kHz: 3580 kHz is 3.58 MHz. Default and maximum clock
        // must both be exactly this, so no clock range is allowed.
        if (dwDefaultClock != 3580) {
            addErrorMessage("Default Clock != 3.58MHz");
        }
        if (dwMaximumClock != 3580) {
            addErrorMessage("Maximum Clock != 3.58MHz");
        }
        if (bNumClockSupported != 0) {
            addErrorMessage("Default Clock != 0");
        }
        // Default and maximum data rate must both be exactly 9600 bps.
        if (dwDataRate != 9600) {
            addErrorMessage("Data Rate != 9600bps");
        }
        if (dwMaxDataRate != 9600) {
            addErrorMessage("Max Data Rate != 9600bps");
        }
        if (bNumDataRatesSupported != 0) {
            addErrorMessage("Default Data Rate != 0");
        }
        // Max IFSD is enforced only for T=1, where it must be 0xFE (254). For T=0 any value is
        // accepted.
        if ((dwProtocols == 2) && (dwMaxIFSD != 0xfe)) {
            addErrorMessage("Wrong Max IFSD for T=1");
        }
        if (dwSynchProtocols != 0) {
            addErrorMessage("ISO7816-3 != 0");
        }
        if (dwMechanical != 0) {
            addErrorMessage("Mechanical != 0");
        }
        int featuresLow = USBUtil.getLowWord(dwFeatures);
        int featuresHigh = USBUtil.getHighWord(dwFeatures);
        // The low word must be exactly 0x0840, the same value the constructor uses to classify a
        // descriptor as ICCD.
        if (featuresLow != 0x0840) {
            addErrorMessage("Low word in Feature != 0x0840");
        }
        // Only high words 0, 2 and 4 are accepted as exchange levels.
        if ((featuresHigh != 0) && (featuresHigh != 2) && (featuresHigh != 4)) {
            addErrorMessage("Invalid Data Exchange Level");
        }
        // The data exchange level must match the single protocol. High word 0 (character level)
        // requires T=0 (dwProtocols 1), and high words 2 or 4 (APDU levels) require T=1
        // (dwProtocols 2). For example, low word 0x0840 with high word 2 passes only when
        // dwProtocols is 2.
        if ((featuresHigh == 0) && (dwProtocols != 1)) {
            addErrorMessage("Wrong data Exchange Level for T=0");
        }
        if ((featuresHigh == 2) && (dwProtocols != 2)) {
            addErrorMessage("Wrong data Exchange Level for T=1");
        }
        if ((featuresHigh == 4) && (dwProtocols != 2)) {
            addErrorMessage("Wrong data Exchange Level for T=1");
        }
        // Both bounds are inclusive, so 261 and 65554 pass while 260 and 65555 fail.
        if ((dwMaxCCIDMessageLength < 261) || (dwMaxCCIDMessageLength > 65554)) {
            addErrorMessage("Wrong Max. CCID Message Length");
        }
        // Both class bytes must be exactly 0xFF.
        if (bClassGetResponse != 0xff) {
            addErrorMessage("Class Get Response != 0xFF");
        }
        if (bClassEnvelope != 0xff) {
            addErrorMessage("Class Envelope != 0xFF");
        }
        if (wLcdLayout != 0x00) {
            addErrorMessage("Lcd Layout != 0");
        }
        if (bPINSupport != 0x00) {
            addErrorMessage("Pin Support != 0");
        }
        // Exactly one busy slot is required, not merely at most one.
        if (bMaxCCIDBusySlots != 0x01) {
            addErrorMessage("Max Busy Slots != 1");
        }
        return contentValid;
    }
}
