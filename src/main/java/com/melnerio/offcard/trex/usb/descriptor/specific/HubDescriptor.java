package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;

import java.util.Arrays;

/**
 * Hub class-specific descriptor, always looked up under base class 9. The two bitmaps after the
 * fixed fields have a length that depends on the port count.
 */
public class HubDescriptor extends ClassSpecificDescriptor {

	short bNbrPorts = 0;
	int wHubCharacteristics = 0;
	short bPwrOn2PwrGood = 0;
	short bHubContrCurrent = 0;
	short[] bmDeviceRemovable = null;
	short[] bmPortPwrCtrlMask = null;

	public HubDescriptor(SCData scData) {
		super(9, scData);

		// A wrong type is only reported on stderr. Parsing continues with the same layout.
		if (!isDeviceDescriptorValid(9, getDescriptorType())) {
			System.err.println("Wrong descriptor type for Hub: "
					+ byte2hex(getDescriptorType()));
		}

		bNbrPorts = getByte(2);
		wHubCharacteristics = getShort(3);
		bPwrOn2PwrGood = getByte(5);
		bHubContrCurrent = getByte(6);

		/* rounding 'bits used for each port' (plus reserved bit 0) up to bytes */
		int lLength = (bNbrPorts + 8) / 8;
		// For example, 7 ports need (7 + 8) / 8 = 1 byte, while 8 ports need 2 bytes, because port
		// n uses bit n and bit 0 is reserved.
		bmDeviceRemovable = new short[lLength];
		bmPortPwrCtrlMask = new short[lLength];

		for (int i = 0; i < lLength; i++) {
			bmDeviceRemovable[i] = getByte(7 + i);
			// The power control mask starts right after the removable bitmap, so its offset moves
			// with lLength. With lLength 1 the two bytes are at offsets 7 and 8.
			bmPortPwrCtrlMask[i] = getByte(7 + lLength + i);
		}
	}

	@Override
	public String getPrintable() {
		StringBuilder sBuilder = new StringBuilder(512);

		sBuilder.append("\n    === HUB DESCRIPTOR (class specific) ===");
		sBuilder.append("\n    Length of Descriptor = "
				+ byte2hex(getDescriptorLength()));
		sBuilder.append("\n    Descriptor Type = "
				+ byte2hex(getDescriptorType()));
		sBuilder.append("\n    Number of Ports = " + byte2hex(getNbrPorts()));
		sBuilder.append("\n    Hub Charact. = "
				+ short2hex(getHubCharacteristics()));

		/* Decode bHubCharacteristics */
		String tmp = "";
		// This field has two bits. Values 2 and 3 both fall to the default text.
		switch (getLogicalPowerSwitchingMode()) {
		case 0:
			tmp = " => Ganged Power Switching";
			;
			break;
		case 1:
			tmp = " => Individual Power Switching";
			break;
		default:
			tmp = " => No Power Switching, only for 1.0 compliance";
			;
		}
		;
		sBuilder.append("\n        Power Switching Mode = "
				+ byte2hex(getLogicalPowerSwitchingMode()) + tmp);

		// This is a single bit, so one of the two cases always assigns tmp and the text from the
		// previous switch is never reused.
		switch (getCompoundDevice()) {
		case 0:
			tmp = " => Hub is not part of a compound device";
			;
			break;
		case 1:
			tmp = " => Hub is part of a compound device";
			;
			break;
		}
		;
		sBuilder.append("\n        Compound Device = "
				+ byte2hex(getCompoundDevice()) + tmp);

		// Values 2 and 3 both print as no protection.
		switch (getOverCurrentProtectionMode()) {
		case 0:
			tmp = " => Global Over-current Protection";
			;
			break;
		case 1:
			tmp = " => Individual Over-current Protection";
			;
			break;
		default:
			tmp = " => No Over-current Protection";
		}
		;
		sBuilder.append("\n        Over-current Protection = "
				+ byte2hex(getOverCurrentProtectionMode()) + tmp);

		// For example, a think time field of 2 gives (2 + 1) * 8 = 24 FS bit times.
		tmp = String.format(" => TT requires at most %d FS bit times",
				Integer.valueOf((getTTThinkTime() + 1) * 8));
		sBuilder.append("\n        TT Think Time = "
				+ byte2hex(getTTThinkTime()) + tmp);

		sBuilder.append("\n        Port Indicators Supported = "
				+ byte2hex(getPortIndicatorsSupported()));

		sBuilder.append("\n    Power on to Power Good time = "
				// * 2 because this field is specified in units of 2ms for the
				// Hub
				+ (getPwrOn2PwrGood() * 2) + " ms");

		sBuilder.append("\n    Maximum current requirements = "
				+ getHubContrCurrent() + " mA");

		// Decode bmDeviceRemovable Info
		for (int i = 1; i <= getNbrPorts(); i++) {
			tmp = "";
			// A set bit means the attached device is not removable.
			if (getDeviceRemovable(i) == 1) {
				tmp = "NOT ";
			}
			;

			sBuilder.append("\n    Port(" + i + "): Device is " + tmp
					+ "removable");
		}

		return sBuilder.toString();
	}

	/**
	 * @return Number of Ports
	 */
	public short getNbrPorts() {
		return bNbrPorts;
	}

	/**
	 * @return wHubCharacteristics
	 */
	public int getHubCharacteristics() {
		return wHubCharacteristics;
	}

	/**
	 * @return Logical Power Switching Mode
	 * 
	 *         0 Ganged Power Switching (all ports power at once) 1 Individual
	 *         Power Switching (each port
	 * 
	 *         powered individually)
	 */
	public short getLogicalPowerSwitchingMode() {
		// Bits 0-1 of wHubCharacteristics. The other getters take bit 2, bits 3-4, bits 5-6 and
		// bit 7.
		return (short) (wHubCharacteristics & 0x0003);
	}

	/**
	 * @return Is Hub part of a compound device
	 * 
	 *         0 Hub is not part of a compound device 1 Hub is part of a
	 *         compound device
	 */
	public short getCompoundDevice() {
		return (short) ((wHubCharacteristics & 0x0004) >> 2);
	}

	/**
	 * @return Over Current Protection Mode
	 * 
	 *         0 Global Over-current Protection 1 Individual Over-current
	 *         Protection 2 No Over-Current Protection
	 */
	public short getOverCurrentProtectionMode() {
		return (short) ((wHubCharacteristics & 0x0018) >> 3);
	}

	/**
	 * @return TT Think Time
	 * 
	 *         0 TT requires at most 8 FS bit times of inter transaction gap on a
	 *         full-/low-speed downstream bus 1 TT requires at most 16 FS bit
	 *         times 2 TT requires at most 24 FS bit times 3 TT requires at most
	 *         32 FS bit times
	 */
	public short getTTThinkTime() {
		return (short) ((wHubCharacteristics & 0x0060) >> 5);
	}

	/**
	 * @return Port Indicators Supported
	 * 
	 *         0 Port Indicators are not supported 1 Port Indicators are
	 *         supported on downstream ports
	 */
	public short getPortIndicatorsSupported() {
		return (short) ((wHubCharacteristics & 0x0080) >> 7);
	}

	/**
	 * @return Time from the time the power-on sequence begins on a Port until
	 *         power is good on that Port. The USB System Software uses this
	 *         value to determine how long to wait before accessing a just
	 *         powered on Port. This field is specified in units of 2ms for the
	 *         Hub, 8ms for the Port.
	 */
	public short getPwrOn2PwrGood() {
		return bPwrOn2PwrGood;
	}

	/**
	 * @return Maximum current requirements of the Hub Controller electronics in
	 *         mA
	 */
	public short getHubContrCurrent() {
		return bHubContrCurrent;
	}

	/**
	 * @return bmDeviceRemovable
	 */
	public short[] getDeviceRemovable() {
		// Returns a copy, so callers cannot change the parsed bitmap.
		return Arrays.copyOf(bmDeviceRemovable,
				bmDeviceRemovable.length);
	}

	/**
	 * @param port
	 *            The port ranges from 1 to getNbrPorts()
	 * @return Indicates if a given port is removable or not
	 * 
	 *         0 The device attached to this port is removable 1 The device
	 *         attached to this port is not removable
	 * 
	 */
	public short getDeviceRemovable(int port) {
		// For example, port 9 reads bit 1 of byte 1. For ports 1 to getNbrPorts() the byte index
		// always stays below the array length of (ports + 8) / 8. Larger ports can run past the
		// array, and port 0 reads the reserved bit.
		int lBit = port % 8;
		int lByte = port / 8;

		return (short) (((int) bmDeviceRemovable[lByte] >> lBit) & 0x01);
	}

	/**
	 * @return Obsolete. If a bit is set to one, then the Port has its power
	 *         switching controlled by the Hub. This field is reserved for
	 *         byte-alignment and should be set to zero.
	 */
	public short[] getPortPwrCtrlMaskDescriptorLength() {
		// Returns a copy, so callers cannot change the parsed mask.
		return Arrays
				.copyOf(bmPortPwrCtrlMask, bmPortPwrCtrlMask.length);
	}

	@Override
	protected boolean doContentCheck() {
		// This check always reports valid content.
		this.contentCheckDone = true;
		this.contentValid = true;

		return contentValid;
	}
}
