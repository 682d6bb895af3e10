package com.melnerio.offcard.trex.usb;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * This is a very small utility Class. All Attributes and Methods a Public
 * Static.
 *
 */
public class USBUtil {
    /**
     * Private so the class cannot be instantiated, since all members are static.
     */
    private USBUtil() { } // unused Default Constructor

	/**
	 * USB defined Classes.
	 */
	/* bDeviceClass */ public static final int BASE_CLASS_DEVICE			            = 0x00;	// Use class information in the Interface Descriptors
	/* bDeviceClass */ public static final int BASE_CLASS_AUDIO		 	                = 0x01;	// Audio
	/* bDeviceClass */ public static final int BASE_CLASS_CDC_CTRL		 	            = 0x02;	// Comunications and CDC Control
	/* bDeviceClass */ public static final int BASE_CLASS_HID		                    = 0x03;	// HID (Human Interface Device)
	/* bDeviceClass */ public static final int BASE_CLASS_PHYSICAL		                = 0x05;	// Physical
	/* bDeviceClass */ public static final int BASE_CLASS_IMAGE		                    = 0x06;	// Image
	/* bDeviceClass */ public static final int BASE_CLASS_PRINTER 		                = 0x07;	// Printer
	/* bDeviceClass */ public static final int BASE_CLASS_MASS_STORAGE	                = 0x08;	// USB Mass Storage
	/* bDeviceClass */ public static final int BASE_CLASS_HUB               	        = 0x09;	// Hub
	/* bDeviceClass */ public static final int BASE_CLASS_CDC_DATA		                = 0x0A;	// CDC-Data
	/* bDeviceClass */ public static final int BASE_CLASS_SMARTCARD	                    = 0x0B;	// Smart Card Device
	/* bDeviceClass */ public static final int BASE_CLASS_CONTENT_SECURITY	            = 0x0D;	// Content Security
	/* bDeviceClass */ public static final int BASE_CLASS_VIDEO	                        = 0x0E;	// Video
	/* bDeviceClass */ public static final int BASE_CLASS_DIAGNOSTIC	                = 0xDC;	// Diagnostic Device
	/* bDeviceClass */ public static final int BASE_CLASS_WIRELESS	                    = 0xE0;	// Wireless Controller
	/* bDeviceClass */ public static final int BASE_CLASS_MISC	                        = 0xEF;	// Miscellaneous
	/* bDeviceClass */ public static final int BASE_CLASS_APP_SPEC 	                    = 0xFE;	// Application Specific
	/* bDeviceClass */ public static final int BASE_CLASS_VENDOR_SPEC 	                = 0xFF;	// Vendor Specific

	/* bDeviceSubClass */ public static final int SMARTCARD_UNDEFINED					= 0x00;	// Reserved, must be set to 0
    /* bDeviceSubClass */ public static final int SMARTCARD_CCID						= 0x01;	// Chipcard Interface Device (CCID class)
    /* bDeviceSubClass */ public static final int SMARTCARD_ICCD						= 0x02;	// Individual Chipcard Device (ICCD class)

    /* bDeviceProtocol */ public static final int SMARTCARD_IF_PROT_BULK 				= 0x00;
    /* bDeviceProtocol */ public static final int SMARTCARD_IF_PROT_CTRL_A 			    = 0x01;
    /* bDeviceProtocol */ public static final int SMARTCARD_IF_PROT_CTRL_B 			    = 0x02;

	/* Mass Storage Command Sets */
	/* bDeviceSubClass */ public static final int MASS_STORAGE_NOT_REPORTED			= 0x00;	// Not reported			
	/* bDeviceSubClass */ public static final int MASS_STORAGE_RBC						= 0x01;	// USB Mass Storage Class Reduced Block Commands (RBC) T10
	/* bDeviceSubClass */ public static final int MASS_STORAGE_MMC						= 0x02;	// USB Mass Storage Class SFF-8020i, MMC-2 (ATAPI)). MultiMediaCommand
	/* bDeviceSubClass */ public static final int MASS_STORAGE_SFF8070i					= 0x03;	// USB Mass Storage Class SFF-8070i
	/* bDeviceSubClass */ public static final int MASS_STORAGE_UFI						= 0x04;	// USB Mass Storage Class UFI (often referred to as FDD for Floppy Disk Driver)
	/* bDeviceSubClass */ public static final int MASS_STORAGE_QIC						= 0x05;	// USB Mass Storage Class QIC-157 (Obsolete) Tape
	/* bDeviceSubClass */ public static final int MASS_STORAGE_SPC						= 0x06;	// USB Mass Storage Class SCSI primary commands-3 (SPC-3) 
	/* bDeviceSubClass */ public static final int MASS_STORAGE_LOACKABLE				= 0x07;	// USB Mass Storage Class Lock Devices
	/* bDeviceSubClass */ public static final int MASS_STORAGE_IEEE						= 0x07;	// IEEE 1667 Silicon Data Protocol (for locking devices at silicon level)
	/* bDeviceSubClass */ public static final int MASS_STORAGE_VENDOR_SPEC				= 0xFF;	// Vendor Specific

	/* Mass Storage Control Protocols */
	/* bDeviceProtocol */ public static final int MASS_STORAGE_CBI_withCBI 				= 0x00;
	/* bDeviceProtocol */ public static final int MASS_STORAGE_CBI_noCBI 				= 0x01;
	/* bDeviceProtocol */ public static final int MASS_STORAGE_BOT 					= 0x50;

	/* Note: bcdUSB=0200 */ public static final int USB20							    = 0x0200;

	/**
	 * Low Speed Device USB.1.0
	 */
	public static final short USB_SPEED_LOW 	        							= 0;

	/**
	 * Full Speed Device USB.1.1
	 */
	public static final short USB_SPEED_FULL 	        							= 1;

	/**
	 * Hi Speed Device USB.2.0
	 */
	public static final short USB_SPEED_HIGH  	        							= 2;

	/**
	 * The Port does NOT have a Device attached
	 */
	public static final short USB_SPEED_UNDEFINED 	        						= 255;

    /**
     * Will norammly used, if a USB Class Object was not found
     */
    public static final String NotFound         = "not found";

    /**
     * Helper Constant (Warning String Prefix used in methods of this Class)
     */
    public  static final String Warning         = "==> WARNING: ";

    /**
     * Helper Constant (normally used like a Tabulator or Indent)
     */
    public  static final String LogPrefix11     = "\n    ";   // 4 Blanks
    /**
     * Same indents as the prefixes above, but without the leading newline.
     */
    public  static final String LogPrefix11nb   =   "    ";   // 4 Blanks
    public  static final String LogPrefix12     = "\n        "; // 8 Blanks
    public  static final String LogPrefix12nb   =   "        "; // 8 Blanks

    /**
     * Helper Constant (normally used like a seperator Line (for output)
     */
    public  static final String LogLine         = "********************************************************************************"; // seperarator Line (for output)

	/**
	 * HashTables with the USB defined Strings
	 */
		
	// Level 1
	private static Hashtable<Integer, String>	baseClassHT 				= new Hashtable<>();
	/**
	 * Level 1 map from base class to its Level 2 table of subclass names, filled in the static
	 * block.
	 */
	private static Hashtable<Integer, Hashtable<Integer, String>>	subClassHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> deviceSubClassHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> audioSubClassHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> cdcSubClassHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> hidSubClassHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> physicalSubClassHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> imageSubClassHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> printerSubClassHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> massStorageSubClassHT 	= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> hubSubClassHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> cdcDataSubClassHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> smartCardSubClassHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> contentSecuritySubClassHT = new Hashtable<>();

	// Level 2
    private static Hashtable<Integer, String> videoSubClassHT           = new Hashtable<>();

    // Level 2
	private static Hashtable<Integer, String> diagnosticSubClassHT      = new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> wirelessSubClassHT        = new Hashtable<>();

    // Level 2
	private static Hashtable<Integer, String> miscSubClassHT            = new Hashtable<>();

    // Level 2
	private static Hashtable<Integer, String> appSpecSubClassHT         = new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> vendorSpecSubClassHT      = new Hashtable<>();

	// Level 1
	private static Hashtable<Integer, Hashtable<Integer, String>> protocolHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> deviceProtocolHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> audioProtocolHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> cdcProtocolHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> hidProtocolHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> physicalProtocolHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> imageProtocolHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> printerProtocolHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> massStorageProtocolHT 	= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> hubProtocolHT 			= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> cdcDataProtocolHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> smartCardProtocolHT 		= new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> contentSecurityProtocolHT 	= new Hashtable<>();

	// Level 2
    private static Hashtable<Integer, String> videoProtocolHT           	= new Hashtable<>();
    
	// Level 2
	private static Hashtable<Integer, String> diagnosticProtocolHT      = new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> wirelessProtocolSC1HT     = new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> wirelessProtocolSC2HT     = new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> miscProtocolSC1HT         = new Hashtable<>();

	// Level 2
	private static Hashtable<Integer, String> miscProtocolSC2HT         = new Hashtable<>();

	// Level 2
    private static Hashtable<Integer, String> miscProtocolSC3HT         = new Hashtable<>();

    // Level 2
	private static Hashtable<Integer, String> appSpecProtocolSC1HT 		= new Hashtable<>();

	// Level 2
    private static Hashtable<Integer, String> appSpecProtocolSC2HT      = new Hashtable<>();

	// Level 2
    private static Hashtable<Integer, String> appSpecProtocolSC3HT      = new Hashtable<>();

	// Level 2
    private static Hashtable<Integer, String> vendorSpecProtocolHT      = new Hashtable<>();

    static {
        // Static initialisers run in textual order, so the field initializers above have created
        // every table before it is filled here. Tables are stored by reference, so filling one
        // before or after its put into the Level 1 table gives the same result.
        baseClassHT.put(BASE_CLASS_DEVICE, "Use class info from Interface Descriptor");
	    baseClassHT.put(BASE_CLASS_AUDIO, "Audio");
	    baseClassHT.put(BASE_CLASS_CDC_CTRL, "Communications and CDC Control");
	    baseClassHT.put(BASE_CLASS_HID, "HID (Human Interface Device)");
	    baseClassHT.put(BASE_CLASS_PHYSICAL, "Physical");
	    baseClassHT.put(BASE_CLASS_IMAGE, "Image");
	    baseClassHT.put(BASE_CLASS_PRINTER, "Printer");
	    baseClassHT.put(BASE_CLASS_MASS_STORAGE, "Mass Storage");
	    baseClassHT.put(BASE_CLASS_HUB, "Hub");
	    baseClassHT.put(BASE_CLASS_CDC_DATA, "CDC-Data");
	    baseClassHT.put(BASE_CLASS_SMARTCARD, "Smart Card");
	    baseClassHT.put(BASE_CLASS_CONTENT_SECURITY, "Content Security");
	    baseClassHT.put(BASE_CLASS_VIDEO, "Video");
	    baseClassHT.put(BASE_CLASS_DIAGNOSTIC, "Diagnostic Device");
	    baseClassHT.put(BASE_CLASS_WIRELESS, "Wireless Controller");
	    baseClassHT.put(BASE_CLASS_MISC, "Miscellaneous");
	    baseClassHT.put(BASE_CLASS_APP_SPEC, "Application Specific");
	    baseClassHT.put(BASE_CLASS_VENDOR_SPEC, "Vendor Specific");

        // Class 0 accepts only subclass 0 in checkClassAndSubClass.
        deviceSubClassHT.put(0, "Use SubClass info from Interface Descriptor");
        // Level 2 tables are registered under the base class constant, and getSubClassName looks
        // them up with the same key.
        subClassHT.put(BASE_CLASS_DEVICE, deviceSubClassHT);

        audioSubClassHT.put(0, "Undefined");
        audioSubClassHT.put(1, "Audio Control");
        audioSubClassHT.put(2, "Audio Streaming");
        audioSubClassHT.put(3, "Midi Streaming");
        subClassHT.put(BASE_CLASS_AUDIO, audioSubClassHT);

        cdcSubClassHT.put(0, "RESERVED");
        cdcSubClassHT.put(1, "Direct Line Control Model");
        cdcSubClassHT.put(2, "Abstract Control Model");
        cdcSubClassHT.put(3, "Telephone Control Model");
        cdcSubClassHT.put(4, "Multi-Channel Contrl Model");
        cdcSubClassHT.put(5, "CAPI Control Model");
        cdcSubClassHT.put(6, "Ethernet Networking Control Model");
        cdcSubClassHT.put(7, "ATM Networking Control Model");
        // SubClass 8..11 reserved for future use 
        cdcSubClassHT.put(12, "Ethernet Emulation Model (EEM)");
        // SubClass 13..255 reserved for future use 
        subClassHT.put(BASE_CLASS_CDC_CTRL, cdcSubClassHT);

        hidSubClassHT.put(0, "No Subclass");
        hidSubClassHT.put(1, "Boot Interface Subclass");
        subClassHT.put(BASE_CLASS_HID, hidSubClassHT);

        physicalSubClassHT.put(0, "No Subclass");
        physicalSubClassHT.put(1, "Boot Interface Subclass");
        subClassHT.put(BASE_CLASS_PHYSICAL, physicalSubClassHT);

        imageSubClassHT.put(1, "Still Image Capture Device");
        subClassHT.put(BASE_CLASS_IMAGE, imageSubClassHT);

        printerSubClassHT.put(1, "Printers");
        subClassHT.put(BASE_CLASS_PRINTER, printerSubClassHT);

        massStorageSubClassHT.put(0, "CMD Set not reported");
        massStorageSubClassHT.put(1, "RBC T10");
        massStorageSubClassHT.put(2, "MMC-5(ATAPI)");
        massStorageSubClassHT.put(3, "SFF-8070i (obsolete)");
        massStorageSubClassHT.put(4, "UFI (Floppy DiskDrive FDD)");
        massStorageSubClassHT.put(5, "QIC157 (obsolete)");
        massStorageSubClassHT.put(6, "SCSI transp. command set");
        massStorageSubClassHT.put(7, "Lockable Mass Sorage");
        massStorageSubClassHT.put(8, "IEE1667");
         // SubClass 9..254 reserved for future use 
        massStorageSubClassHT.put(MASS_STORAGE_VENDOR_SPEC, "Vendor Specific");
        subClassHT.put(BASE_CLASS_MASS_STORAGE, massStorageSubClassHT);

        hubSubClassHT.put(0, "HUB Subclass");
        subClassHT.put(BASE_CLASS_HUB, hubSubClassHT);

        cdcDataSubClassHT.put(0, "Unused");
        subClassHT.put(BASE_CLASS_CDC_DATA, cdcDataSubClassHT);

        smartCardSubClassHT.put(0, "Unused");
        subClassHT.put(BASE_CLASS_SMARTCARD, smartCardSubClassHT);

        contentSecuritySubClassHT.put(0, "Content Security Subclass");
        subClassHT.put(BASE_CLASS_CONTENT_SECURITY, contentSecuritySubClassHT);

        videoSubClassHT.put(0, "Undefined");
        videoSubClassHT.put(1, "Video Control");
        videoSubClassHT.put(2, "Video Streaming");
        videoSubClassHT.put(3, "Video Interface Collection");
        subClassHT.put(BASE_CLASS_VIDEO, videoSubClassHT);

        diagnosticSubClassHT.put(1, "Diagnostic Device Subclass");
        subClassHT.put(BASE_CLASS_DIAGNOSTIC, diagnosticSubClassHT);

        wirelessSubClassHT.put(1, "RF Controller");
        wirelessSubClassHT.put(2, "Device Wire Adapter");
        subClassHT.put(BASE_CLASS_WIRELESS, wirelessSubClassHT);

        // Miscellaneous
        miscSubClassHT.put(1, "Sync. Device");
        miscSubClassHT.put(2, "Common Class");
        miscSubClassHT.put(3, "Cable based");
        subClassHT.put(BASE_CLASS_MISC, miscSubClassHT);

        appSpecSubClassHT.put(1, "Firmware Upgrade");
        appSpecSubClassHT.put(2, "IRDA Bridge");
        appSpecSubClassHT.put(3, "Test and Measurement Device");
        // SubClass > 3 reserved for future use 
        subClassHT.put(BASE_CLASS_APP_SPEC, appSpecSubClassHT);

        // Entry for VendorSpecific
        //   Note: see the checkClassAndSubClass Method 
        vendorSpecSubClassHT.put(0, "Vendor Specific");
        subClassHT.put(BASE_CLASS_VENDOR_SPEC, vendorSpecSubClassHT);

	/**
	 * Level 2
	 */
        deviceProtocolHT.put(0, "Use Protocol info from Interface Descriptor");
    	// Protocol tables for most classes are keyed by the base class alone. The shifted keys
    	// further down are the exceptions.
    	protocolHT.put(BASE_CLASS_DEVICE, deviceProtocolHT);

        audioProtocolHT.put(0, "Undefined");
    	protocolHT.put(BASE_CLASS_AUDIO, audioProtocolHT);

        cdcProtocolHT.put(0, "No class spec. protocol");
        cdcProtocolHT.put(1, "Common AT commands (Hayes)");
        // Protocol 8..254 reserved for future use  
        cdcProtocolHT.put(7, "EEM");
        cdcProtocolHT.put(255, "Vendor-specific");
    	protocolHT.put(BASE_CLASS_CDC_CTRL, cdcProtocolHT);

        hidProtocolHT.put(0, "None");
        hidProtocolHT.put(1, "Keyboard");
        hidProtocolHT.put(2, "Mouse");
    	protocolHT.put(BASE_CLASS_HID, hidProtocolHT);

        physicalProtocolHT.put(0, "None");
        physicalProtocolHT.put(1, "Keyboard");
        physicalProtocolHT.put(2, "Mouse");
    	protocolHT.put(BASE_CLASS_PHYSICAL, physicalProtocolHT);

    	imageProtocolHT.put(1, "Still Imaging Device Protocol");
    	protocolHT.put(BASE_CLASS_IMAGE, imageProtocolHT);

    	printerProtocolHT.put(0, "Reserved, Undefined");
        printerProtocolHT.put(1, "Unidirectional Interface");
        printerProtocolHT.put(2, "Bi-directional Interface");
        printerProtocolHT.put(3, "1284.4 comp. Bi-directional Interface");
        // Protocol 4..254 reserved for future use 
        printerProtocolHT.put(255, "Vendor Specific");
    	protocolHT.put(BASE_CLASS_PRINTER, printerProtocolHT);

    	massStorageProtocolHT.put(0, "CBI with command compl. Interrupt");
    	massStorageProtocolHT.put(1, "CBI without command compl. Interrupt");
    	// Protocol 2 obsolete for Bulk-Transport protocol 
    	massStorageProtocolHT.put(2, "Obsolete");
    	// Protocol 3..79 reserved for future use 
    	massStorageProtocolHT.put(MASS_STORAGE_BOT, "Bulk Only");
    	// Protocol 81..254 reserved for future use 
    	massStorageProtocolHT.put(255, "Vendor Specific");
    	protocolHT.put(BASE_CLASS_MASS_STORAGE, massStorageProtocolHT);

    	hubProtocolHT.put(0, "Full Speed Hub");
    	hubProtocolHT.put(1, "Hi-speed Hub with single TT");
    	hubProtocolHT.put(2, "Hi-speed Hub with multiple TTs");
    	protocolHT.put(BASE_CLASS_HUB, hubProtocolHT);

    	cdcDataProtocolHT.put(0, "No class spec. protocol");
    	// Protocol 01h .. 2Fh reserved for future use 
    	cdcDataProtocolHT.put(48, "Phys. IF Prot. for ISDN BRI");
    	cdcDataProtocolHT.put(49, "HDLC");
    	cdcDataProtocolHT.put(50, "Transparent");
    	cdcDataProtocolHT.put(80, "Mgmt. Prot. for Q.921");
    	cdcDataProtocolHT.put(81, "Data Link Prot. for Q.931");
    	cdcDataProtocolHT.put(82, "TEI-multiplexor for Q.921");
    	// Protocol 53h .. 8Fh reserved for future use 
		cdcDataProtocolHT.put(0x90, "Data compression procedures");
		cdcDataProtocolHT.put(0x91, "EURO-ISDN Prot.");
		cdcDataProtocolHT.put(0x92, "V.24 rate adaption to ISDN");
		cdcDataProtocolHT.put(0x93, "CAPI Commands");
		// Protocol 94h .. FCh reserved for future use 
		cdcDataProtocolHT.put(0xFD, "Host based driver");
		cdcDataProtocolHT.put(0xFE, "using Prot. Unit Functional Descriptors");
		cdcDataProtocolHT.put(0xFF, "vendor-specific");
    	protocolHT.put(BASE_CLASS_CDC_DATA, cdcDataProtocolHT);

    	smartCardProtocolHT.put(0, "Bulk transfer");
    	smartCardProtocolHT.put(1, "Version A");
    	smartCardProtocolHT.put(2, "Version B");
    	protocolHT.put(BASE_CLASS_SMARTCARD, smartCardProtocolHT);

    	contentSecurityProtocolHT.put(0, "Content Security protocol");
    	protocolHT.put(BASE_CLASS_CONTENT_SECURITY, contentSecurityProtocolHT);

        videoProtocolHT.put(0, "Protocol undefined");
    	protocolHT.put(BASE_CLASS_VIDEO, videoProtocolHT);

        diagnosticProtocolHT.put(1, "Diagnostic Device protocol");
    	protocolHT.put(BASE_CLASS_DIAGNOSTIC, diagnosticProtocolHT);

        // Keys are built as baseClass << (8 + subClass), matching getProtocolName
        wirelessProtocolSC1HT.put(1, "Bluetooth Programming Interface");
        wirelessProtocolSC1HT.put(2, "UWB Radio Ctrl Interface");
	    wirelessProtocolSC1HT.put(3, "Remote NDIS");
    	// Evaluates to 0xE0 << 9 = 0x1C000, so each wireless subclass gets its own table. Subclass
    	// 2 below gives 0xE0 << 10 = 0x38000.
    	protocolHT.put(BASE_CLASS_WIRELESS << 8 + 0x01, wirelessProtocolSC1HT);

        wirelessProtocolSC2HT.put(1, "Host Wire Adapt. Ctrl/Data Interface");
		wirelessProtocolSC2HT.put(2, "Device Wire Adapt. Ctrl/Data Interface");
		wirelessProtocolSC2HT.put(3, "Device Wire Adapt. Isochronous Interface");
    	protocolHT.put(BASE_CLASS_WIRELESS << 8 + 0x02, wirelessProtocolSC2HT);

        miscProtocolSC1HT.put(1, "Active Sync Device");
        miscProtocolSC1HT.put(2, "Palm Sync.");
    	// Evaluates to 0xEF << 9 = 0x1DE00. getProtocolName rebuilds the same key from baseClass
    	// and subClass.
    	protocolHT.put(BASE_CLASS_MISC<<8 + 0x01, miscProtocolSC1HT);

        miscProtocolSC2HT.put(1, "Interface Association Descriptor");
		miscProtocolSC2HT.put(2, "Wire Adapt. Multifunc. Peripheral programming interface");
    	protocolHT.put(BASE_CLASS_MISC<<8 + 0x02, miscProtocolSC2HT);

        miscProtocolSC3HT.put(1, "Cable Based Assoc. Framework");
	    protocolHT.put(BASE_CLASS_MISC<<8 + 0x03, miscProtocolSC3HT);

	    // Application Specific
     	appSpecProtocolSC1HT.put(1, "Device Firmware Upgrade");
     	/* protocol=0x02 not used */
     	/* protocol=0x03 not used */
    	protocolHT.put(BASE_CLASS_APP_SPEC<<8 + 0x01, appSpecProtocolSC1HT);

     	appSpecProtocolSC2HT.put(0, "IRDA Bridge Device");
    	protocolHT.put(BASE_CLASS_APP_SPEC<<8 + 0x02, appSpecProtocolSC2HT);

    	appSpecProtocolSC3HT.put(0, "USB Test and Measurement Device");
        appSpecProtocolSC3HT.put(1, "USB Test and Measurement Device USB488");
    	protocolHT.put(BASE_CLASS_APP_SPEC<<8 + 0x03, appSpecProtocolSC3HT);

    	// Vendor Specific
    	vendorSpecProtocolHT.put(0, "Vendor Specific");
    	protocolHT.put(BASE_CLASS_VENDOR_SPEC, vendorSpecProtocolHT);
    }    
	
	/**
	 * Read the upper 8 Bit from a 16Bit Value
	 * 
	 * @param value is the 16Bit Value
	 * 
	 * @return Returns the HighByte
	 */
	public static short getHighByte(int value) { return (short)((value >> 8) & 0xFF); }

	/**
	 * Read the lower 8 Bit from a 16Bit Value
	 * 
	 * @param value is the 16Bit Value
	 * 
	 * @return Returns the LowByte
	 */
	public static short getLowByte(int value) { return (short)(value & 0xFF); }

	/**
	 * Read the lower 16 Bit from a 32Bit Value
	 * 
	 * @param value is the 32Bit Value
	 * 
	 * @return Returns the LowWord
	 */
	public static int getLowWord(long value) { return (int)(value & 0xFFFF); }

	/**
	 * Read the upper 16 Bit from a 32Bit Value
	 * 
	 * @param value is the 32Bit Value
	 * 
	 * @return Returns the HighWord
	 */
	public static int getHighWord(long value) { return (int)((value >> 16)&0xFFFF); }

	/**
	 * Let the passed Value change the byte order (LSB<->MSB)
	 * 
	 * @param value is the 32Bit Value
	 * 
	 * @return Returns the value with changed byte order
	 */
	public static long longChangeByteOrder(long value) { return ((long)getLowByte(getLowWord(value)) << 24) +
																(getHighByte(getLowWord(value)) << 16) +
																(getLowByte(getHighWord(value)) << 8) +
																(getHighByte(getHighWord(value))); }

	/**
	 * Helper Method
	 * Get an Integer and create an HEX-String
	 * 
	 * @param value is the Byte
	 * 
	 * @return Returns the String of the HEX-Value
	 */
	public static String byte2hex(short value)
	{ return String.format("0x%02X", value);
	}

	/**
	 * Helper Method
	 * Get an Integer and create an HEX-String
	 * 
	 * @param value is the Integer Value (16Bit)
	 * 
	 * @return Returns the String of the HEX-Value
	 */
	public static String short2hex(int value)
	{ return String.format("0x%02X 0x%02X", getHighByte(value), getLowByte(value));
	}

	/**
	 * Helper Method
	 * Get an Long and create an HEX-String
	 * 
	 * @param value is the Long Value (32Bit)
	 * 
	 * @return Returns the String of the HEX-Value
	 */
	public static String int2hex(long value)
	{ int highWord = getHighWord(value);
	  // Only the low 32 bits of value are shown, e.g. 0x12345678 prints "0x1234 0x5678".
	  int lowWord = getLowWord(value);
	  return String.format("0x%02X%02X 0x%02X%02X", getHighByte(highWord), getLowByte(highWord),
			  					                    getHighByte(lowWord) , getLowByte(lowWord));
	}

	/**
	 * Helper Method
	 * Get an Long and create an HEX-String (LSB)
	 * 
	 * @param value is the Long Value (32Bit)
	 * 
	 * @return Returns the String of the HEX-Value with MSB->LSB
	 */
	public static String int2hexLSB(long value)
	{ int highWord = getHighWord(value);
	  // Bytes come out in reverse order, e.g. 0x12345678 prints "0x7856 0x3412".
	  int lowWord = getLowWord(value);
	  return String.format("0x%02X%02X 0x%02X%02X", getLowByte(lowWord) , getHighByte(lowWord),
			                                        getLowByte(highWord), getHighByte(highWord));
	}

	
	/**
	 * Reverse the byte order of the passed Value (LSB<->MSB)
	 * 
	 * @param value is the 32Bit Value
	 * 
	 * @return Returns the value with reversed byte order
	 */
	public static long toggleBitDirection(long value) { return ((long)getLowByte(getLowWord(value)) << 24) +
																(getHighByte(getLowWord(value)) << 16) +
																(getLowByte(getHighWord(value)) << 8) +
																(getHighByte(getHighWord(value))); }

	/**
	 * Helper method
	 * tests, if one value is in the list of undefined set values
	 *
	 * @param item is the value, we have to check
	 * @param set is the list of undefined values
	 *
	 * @return true: on of the value in set is equal to item
	 *         false: no value in set is equal, return
	 */
	public static boolean isInSet(long item, long... set) {
		// An empty set returns false. Comparison is by value only, so duplicate set values do not
		// change the result.
		for(long currentItem:set){
			if(item == currentItem){
				return true;
			}
		}
		return false;
	}

	/**
	 * Helper method
	 * tests, if one value is in the list of undefined set values
	 *
	 * @param item is the value, we have to check
	 * @param set is the list of undefined values
	 *
	 * @return true: on of the value in set is equal to item
	 *         false: no value in set is equal, return
	 */
	public static boolean isInSet(short item, short... set) {
		// Chosen only when item and all set values are short. Int literals in the set select the
		// long overload instead.
		for(short currentItem:set){
			if(item == currentItem){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Read an USB Company Name (Vendor) from the file conf/usb.if
	 * (one entry per line: id|name)
	 * 
	 * @param companyId is CompanyId (Vendor)
	 * 
	 * @return The String with the Company Name
	 */
	@SuppressFBWarnings(value="DM_DEFAULT_ENCODING",
		       justification="platform default character encoding is OK")
	public static String getCompanyName(int companyId) {
		// Default result, e.g. companyId 0x046D gives "==> WARNING: CompanyID 0x046D (1133) not
		// found". It is returned unchanged when no line matches or reading fails.
		String companyName = Warning + String.format("CompanyID 0x%04X (%04d) ", companyId, companyId) + NotFound;

		String line = "";
		String name = "";
		int id = 0;
		BufferedReader d = null;
	    try {
	        // open the file
	        String propFile = "conf/usb.if";
		 
	        // The relative path is resolved against the process working directory.
	        if (new File(propFile).exists()) {
	       	 
	            // open the File
	        	d = new BufferedReader(new FileReader(propFile));
	        }
	        else {
	        	// Without the file, only vendor id 0x1061 gets a built-in name, and every other id
	        	// returns the warning.
	        	if (companyId == 0x1061) {
	        		companyName = "Sample Card Systems Ltd";
	        	}
			    return companyName;	        		
	        }
	            
	        // search the company name
	        while ((line = d.readLine()) != null) {
                // Reset for each line so that a line with no tokens does not carry over the
                // previous line's id.
                id = 0;
                StringTokenizer  st = new StringTokenizer(line, "|");
                // need only 2 blocks
                while ( st.hasMoreTokens() ) {
                	// Ids in the file are parsed as decimal, so a hex id such as 0x046D throws
                	// NumberFormatException. The catch below then ends the whole search and the
                	// not-found text is returned.
                	id = (new Integer(st.nextToken())).intValue();
                	// Tokens are consumed as id/name pairs and the last pair on a line wins. A
                	// line with an odd number of tokens throws NoSuchElementException here, which
                	// also ends the search.
                	name = st.nextToken();
                }
                // The first matching line wins, and later duplicates are never read.
                if (id == companyId) {
                	companyName = name;
                	break;
                }
            } 
	    }
	    catch (Exception e) {
	    	// A failure, including a malformed line, is only printed to stderr and is not passed
	    	// to the caller. The method still returns a string.
	    	System.err.println(e.getMessage());
	    }
	    finally {
	    	try {
			    // Closed in finally so the reader is released on the exception path too. A failing
			    // close is ignored.
			    if (d != null) { d.close(); }
	        }
	        catch (IOException eIo) {}
	    }

		return companyName;
	}
	
	/**
	 * Return the BaseClass as a String according to the BaseClass-Byte
	 * 
	 * @param baseClass is the BaseClass of the Interface
	 * 
	 * @return String with the BaseClassName
	 */
	public static String getBaseClassName(int baseClass)
	{ String returnVal = String.format("==> WARNING: BaseClass 0x%02X not defined!", baseClass); 

	  // Unknown classes, including 0x04 and 0x0C, which have no entry, yield the warning with the
	  // class in hex, e.g. "BaseClass 0x04 not defined!".
	  String baseClassName = (String)baseClassHT.get(baseClass);
	  if (baseClassName != null) { returnVal = baseClassName; }
	  
	  return returnVal;
	}

	/**
	 * Return the SubClass as a String according to the SubClass-Byte
	 * 
	 * @param baseClass is the BaseClass of the Interface
	 * @param subClass is the SubClass of the Interface
	 * 
	 * @return String with the SubClassName
	 */
	public static String getSubClassName(int baseClass, int subClass)
	{ String returnVal = String.format("==> WARNING: SubClass 0x%02X for Class 0x%02X not defined!", subClass, baseClass);

// 	  Note: Special case for vendor specific (0xFF)
	  if (baseClass == BASE_CLASS_VENDOR_SPEC) { return "Vendor Specific"; }

//	  Note: Special case for vendor specific CDC subclasses (0x80..0xFE)
	  if ((baseClass == BASE_CLASS_CDC_CTRL) && ((subClass >= 0x80) && (subClass <= 0xFE))) {
		  // CDC subclasses in this range have no table entries. This check must come before the
		  // lookup for them to get a name.
		  return "Vendor Specific";
	  }

	  // Raw lookup in which the autoboxed int matches the Integer keys. A base class without a
	  // table falls through to the warning.
	  Hashtable subClassesHT = (Hashtable)subClassHT.get(baseClass);
	  if (subClassesHT != null) {
		  String subClassName = (String)subClassesHT.get(subClass);
		  if (subClassName != null) { returnVal = subClassName; }
	  } 
	  
	  return returnVal;
	}

	/**
	 * Return the protocol as a String according to the protocol-Byte
	 * 
	 * @param baseClass is the BaseClass of the Interface
	 * @param subClass is the SubClass of the Interface
	 * @param protocol is the protocol of the Interface
	 * 
	 * @return String with the protocol
	 */
	public static String getProtocolName(int baseClass, int subClass, int protocol)
	{ String returnVal = String.format("==> WARNING: Protocol 0x%02X for Class 0x%02X, Subclass 0x%02X not defined!", protocol, baseClass, subClass);

	  // Wireless, Miscellaneous and Application Specific have one protocol table per subclass. All
	  // other classes use one table per base class, whatever subClass is.
	  Hashtable protocolsHT = null;
	  switch (baseClass) {
		  case BASE_CLASS_WIRELESS:
		  case BASE_CLASS_MISC:
		  case BASE_CLASS_APP_SPEC:
			  // Java binds + tighter than <<, so the key is baseClass << (8 + subClass). This is
			  // the same expression the static block uses to store these tables, and any other
			  // formula here would miss every entry. Wireless (0xE0) with subClass 1 gives 0xE0 <<
			  // 9 = 0x1C000. Java takes the shift distance modulo 32, so subClass 24 (0x18) shifts
			  // by 0 and looks up plain 0xE0. That key has no entry, so the warning is returned.
			  protocolsHT = (Hashtable)protocolHT.get(baseClass << 8 + subClass);
			  break;
//		  Note: Special case for vendor specific
		  case BASE_CLASS_VENDOR_SPEC:
			  // Any subclass and protocol of class 0xFF yields this fixed text.
			  return "Vendor Specific";
		  default: 
			  protocolsHT = (Hashtable)protocolHT.get(baseClass); 
	  }
	  if (protocolsHT != null) {
		  String protocolName = (String)protocolsHT.get(protocol);
		  if (protocolName != null) { returnVal = protocolName; }
	  }
	  
	  return returnVal;
	}

	/**
	 * check the USB Interface Class and the USB Interface SubClass for
	 * proper combination
	 *  
	 * @param bClass is the Interface Class
	 * @param bSubclass is the Interface SubClass
	 * 
	 * @return String with the result of the check
	 */
	public static String checkClassAndSubClass(short bClass, short bSubclass) {
	  // Starts as the success text. A class with no case below (e.g. 0x04) is never checked and
	  // keeps this text, with getBaseClassName's warning embedded as the class name.
	  String returnVal = String.format("InterfaceSubClass (value=0x%02X) allowed for %s", bSubclass, USBUtil.getBaseClassName(bClass));
	  // bClass is promoted to int for the switch. Every case constant is at most 0xFF and fits in
	  // a short.
	  switch (bClass) {
		  case USBUtil.BASE_CLASS_DEVICE :
			  // The cast is required. The tables are keyed by Integer, and a boxed Short never
			  // equals an Integer, so containsKey(bSubclass) without the cast would report every
			  // subclass as not allowed.
			  if (!deviceSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(deviceSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_AUDIO :
			  if (!audioSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(audioSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  // Only listed keys pass. The CDC range 0x80..0xFE that getSubClassName names as vendor
		  // specific is reported as not allowed here.
		  case USBUtil.BASE_CLASS_CDC_CTRL :
			  if (!cdcSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(cdcSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_HID :
			  if (!hidSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(hidSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_PHYSICAL :
			  if (!physicalSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(physicalSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_IMAGE :
			  if (!imageSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(imageSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_PRINTER :
			  if (!printerSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(printerSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_MASS_STORAGE :
			  if (!massStorageSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(massStorageSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_HUB :
			  if (!hubSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(hubSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_CDC_DATA :
			  if (!cdcDataSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(cdcDataSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_SMARTCARD :
			  if (!smartCardSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(smartCardSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_CONTENT_SECURITY :
			  if (!contentSecuritySubClassHT.containsKey((int)bSubclass)) {
			      returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(contentSecuritySubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_VIDEO :
			  if (!videoSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(videoSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_DIAGNOSTIC :
			  if (!diagnosticSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(diagnosticSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_WIRELESS :
			  if (!wirelessSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(wirelessSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_MISC :
			  if (!miscSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(miscSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  case USBUtil.BASE_CLASS_APP_SPEC :
			  if (!appSpecSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(appSpecSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
		  // The vendor table holds only key 0, so any other subclass warns here, while
		  // getSubClassName returns "Vendor Specific" for all of them.
		  case USBUtil.BASE_CLASS_VENDOR_SPEC :
			  if (!vendorSpecSubClassHT.containsKey((int)bSubclass)) {
				  returnVal = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bSubclass, getSubClassList(vendorSpecSubClassHT), USBUtil.getBaseClassName(bClass));
			  }
			  break;
	  }
	  
	  return returnVal;
	}
	
	/**
	 * create an string, with all possible values from the parameter 
	 * 
	 * @param listHT is the list with the allowed values (Keys)
	 * 
	 * @return the String with a list of all possible values
	 */
	private static String getSubClassList(Hashtable<Integer, String> listHT) {
		// Stays null for an empty table, and String.format then prints it as "null".
		String subClassList = null;
		// Hashtable key order is unspecified, so the list need not be ascending; "0x01|0x00" is
		// possible.
		for (Integer bSubClass: listHT.keySet()) {
		    if (subClassList == null) { subClassList = String.format("0x%02X", bSubClass); }
		    else                      { subClassList = subClassList + "|" + String.format("0x%02X", bSubClass); }
		}
		return subClassList;
	}
	
	/**
	 * The main() method for testing purposes
	 * 
	 * params: -co company ID (vendor)
	 *         -bc base class
	 *         -sc sub class
	 *         -pr protocol
	 * 
	 */
	public static void main(String[] args) {
		// Used when no flags are given: vendor 0x046D, Application Specific / Firmware Upgrade,
		// protocol 0.
		int companyId       = 0x046D;   // Company ID (vendor)
		int baseClass       = 0x00FE;   // Application Specific
		int subClass        = 0x0001;   // Firmware Upgrade (Subclass)
		int protocol        = 0x0000;   // Protocol
		
		// Read the test input from the command line
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// Values are decimal (e.g. -bc 254 for 0xFE). A flag given as the last argument
				// makes args[i+1] throw ArrayIndexOutOfBoundsException.
				if (args[i].equals("-co")) { companyId = (new Integer(args[i+1])).intValue(); }
				if (args[i].equals("-bc")) { baseClass = (new Integer(args[i+1])).intValue(); }
				if (args[i].equals("-sc")) { subClass = (new Integer(args[i+1])).intValue(); }
				if (args[i].equals("-pr")) { protocol = (new Integer(args[i+1])).intValue(); }
			}
		}
		
		System.out.println("*** UsbUtil Test ***");

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getCompanyName ");
		String companyName = getCompanyName(companyId);
		System.out.println(" Company Name for ID " + companyId + " = " + companyName);

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getBaseClassName ");
		String baseClassName = "";
		baseClassName = getBaseClassName(baseClass); 
		System.out.println(" Base Class for ID " + baseClass + " = " + baseClassName );

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getSubClassName ");
		String subClassName = "";
		subClassName = getSubClassName(baseClass, subClass); 
		System.out.println(" Sub Class for ID " + String.format("0x%02X",subClass) + " = " + subClassName );

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getProtocolName ");
		String protocolName = "";
		// With the defaults this looks up the table for class 0xFE subclass 1, which has only
		// protocol 1, so protocol 0 prints the not-defined warning.
		protocolName = getProtocolName(baseClass, subClass, protocol); 
		System.out.println(" Protocol for ID " + protocol + " = " + protocolName );

		System.out.println("\n ****************************************** ");
	
	}


}
