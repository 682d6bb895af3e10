package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.descriptor.BaseDescriptor;

import java.util.Hashtable;

/**
 * Renders a class-specific descriptor. The descriptor type codes overlap between classes (0x21 is
 * Audio Device, HID, SmartCard and Application Specific), so a type code only has a meaning
 * together with the base class code kept in baseClass.
 */
public class ClassSpecificDescriptor extends BaseDescriptor {

	/* Class specific descriptor types */
	/** Audio Undefined */
	public final static int SPEC_CLASS_AUDIO_UNDEFINED = 0x20;
	/** Audio Device */
	public final static int SPEC_CLASS_AUDIO_DEVICE = 0x21;
	/** Audio Configuration */
	public final static int SPEC_CLASS_AUDIO_CONFIGURATION = 0x22;
	/** Audio String */
	public final static int SPEC_CLASS_AUDIO_STRING = 0x23;
	/** Audio Interface */
	public final static int SPEC_CLASS_AUDIO_INTERFACE = 0x24;
	/** Audio Endpoint */
	public final static int SPEC_CLASS_AUDIO_ENDPOINT = 0x25;
	/** Interface Descriptor (CDC) */
	public final static int SPEC_CLASS_CDC_INTERFACE = 0x24;
	/** Endpoint Descriptor (CDC) */
	public final static int SPEC_CLASS_CDC_ENDPOINT = 0x25;
	/** HID */
	public final static int SPEC_CLASS_HID = 0x21;
	/**
	 * HID Report Descriptor; this is actually a vendor specific descriptor.
	 */
	public final static int SPEC_CLASS_HID_REPORT = 0x22;
	/**
	 * HID Physical Descriptor; this is actually a vendor specific descriptor.
	 */
	public final static int SPEC_CLASS_HID_PHYSICAL = 0x23;
	/** Hub Descriptor */
	public final static int SPEC_CLASS_HUB = 0x29;
	/** SmartCard; this is actually a vendor specific descriptor. */
	public final static int SPEC_CLASS_SMARTCARD = 0x21;
	/** Application specific; this is actually a vendor specific descriptor. */
	public final static int SPEC_CLASS_APP = 0x21;

	/* Used for base Class code */
	private int baseClass = -1;

	/** Mapping of audio device descriptor type to String */
	final static Hashtable<Integer, String> audioDeviceDescriptor = new Hashtable<Integer, String>();
	;
	/** Mapping of cdc device descriptor type to String */
	final static Hashtable<Integer, String> cdcDeviceDescriptor = new Hashtable<Integer, String>();
	;
	/** Mapping of hid device descriptor type to String */
	final static Hashtable<Integer, String> hidDeviceDescriptor = new Hashtable<Integer, String>();
	;
	/** Mapping of hub device descriptor type to String */
	final static Hashtable<Integer, String> hubDeviceDescriptor = new Hashtable<Integer, String>();
	;
	/** Mapping of smartcard device descriptor type to String */
	final static Hashtable<Integer, String> smartCardDeviceDescriptor = new Hashtable<Integer, String>();
	;
	/** Mapping of application specific device descriptor type to String */
	final static Hashtable<Integer, String> appSpecDeviceDescriptor = new Hashtable<Integer, String>();
	;
	/** Mapping of class specific device descriptor type to String */
	private static final Hashtable<Integer, Hashtable<Integer, String>> classSpecDevDesc = new Hashtable<Integer, Hashtable<Integer, String>>();
	static {
		/*
		 * Audio Device Descriptor
		 */
		audioDeviceDescriptor.put(SPEC_CLASS_AUDIO_UNDEFINED,
				"Audio Undefined");
		audioDeviceDescriptor.put(SPEC_CLASS_AUDIO_DEVICE, "Audio Device");
		audioDeviceDescriptor.put(SPEC_CLASS_AUDIO_CONFIGURATION,
				"Audio Configuration");
		audioDeviceDescriptor.put(SPEC_CLASS_AUDIO_STRING, "Audio String");
		audioDeviceDescriptor.put(SPEC_CLASS_AUDIO_INTERFACE,
				"Audio Interface");
		audioDeviceDescriptor.put(SPEC_CLASS_AUDIO_ENDPOINT, "Audio Endpoint");
		// The outer table is keyed by base class code, and each inner table maps that class's
		// descriptor types to text. Every lookup has to go through the class first, because the
		// inner tables reuse the same type values.
		classSpecDevDesc.put(1, audioDeviceDescriptor);

		/*
		 * CDC Device Descriptor
		 */
		cdcDeviceDescriptor.put(SPEC_CLASS_CDC_INTERFACE, "CDC Interface");
		cdcDeviceDescriptor.put(SPEC_CLASS_CDC_ENDPOINT, "CDC Endpoint");
		classSpecDevDesc.put(2, cdcDeviceDescriptor);

		/*
		 * HID Device Descriptor
		 */
		hidDeviceDescriptor.put(SPEC_CLASS_HID, "HID Device Descriptor");
		hidDeviceDescriptor.put(SPEC_CLASS_HID_REPORT,
				"HID Report Descriptor");
		hidDeviceDescriptor.put(SPEC_CLASS_HID_PHYSICAL,
				"HID Physical Descriptor");
		classSpecDevDesc.put(3, hidDeviceDescriptor);

		/*
		 * Hub Device Descriptor
		 */
		hubDeviceDescriptor.put(SPEC_CLASS_HUB, "Hub Device Descriptor");
		classSpecDevDesc.put(9, hubDeviceDescriptor);

		/*
		 * Smart Card Device Descriptor
		 */
		smartCardDeviceDescriptor.put(SPEC_CLASS_SMARTCARD,
				"SmartCard Device Descriptor");
		classSpecDevDesc.put(11, smartCardDeviceDescriptor);

		/*
		 * Application Specific
		 */
		appSpecDeviceDescriptor.put(SPEC_CLASS_APP, "Application Specific");
		classSpecDevDesc.put(254, appSpecDeviceDescriptor);
	}

	/**
	 * Determines is a given class and subclass are known.
	 * 
	 * @param clss
	 *            the base class code
	 * @param subclass
	 *            the descriptor type
	 * @return true if the combination is known
	 */
	public static boolean isDeviceDescriptorValid(int clss, int subclass) {
		// Checking the class first means an unknown class returns false instead of failing on a
		// missing inner table.
		if (classSpecDevDesc.containsKey(clss)) {
			Hashtable<Integer, String> lHash = classSpecDevDesc.get(clss);
			return lHash.containsKey(subclass);
		} else {
			return false;
		}
	}

	/**
	 * Looks up a given class and subclass in the internal data.
	 * 
	 * @param index
	 *            the base class code
	 * @param subindex
	 *            the descriptor type
	 * @return the description of the descriptor type
	 */
	public static String getDeviceDescriptorDescription(int index, int subindex) {
		String result;
		if (isDeviceDescriptorValid(index, subindex)) {
			result = classSpecDevDesc.get(index).get(subindex);
		} else {
			// An unknown combination yields this text rather than null. Only the type appears in
			// it, not the class.
			result = "Description for " + subindex + " not found";
		}

		return result;
	}

	/**
	 * Creates an instance.
	 * 
	 * @param baseClass
	 *            the base class code
	 * @param scData
	 *            the raw descriptor data
	 */
	public ClassSpecificDescriptor(int baseClass, SCData scData) {
		super(scData);
		// Selects the inner table that getPrintable uses to name the descriptor type.
		this.baseClass = baseClass;
	}

	@Override
	public String getPrintable() {
		short descrType = getDescriptorType();

		StringBuilder sBuilder = new StringBuilder(512);

		sBuilder.append("\n    === CLASS SPEC. DESCRIPTOR ===");
		sBuilder.append("\n    Length of Descriptor = "
				+ byte2hex(getDescriptorLength()));

		// The name depends on baseClass. The same type byte printed for another class gives a
		// different name or the not-found text.
		String sTemp = getDeviceDescriptorDescription(baseClass, descrType);

		sBuilder.append("\n    Descriptor Type = " + byte2hex(descrType)
				+ " => " + sTemp);
		sBuilder.append("\n    Data = " + this.toString());

		return sBuilder.toString();
	}
}
