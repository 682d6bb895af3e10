/*
 * Parses a class-specific HID descriptor from raw descriptor data and renders it as text. The
 * constructor checks the descriptor type against the HID entries (base class 3) of the parent's
 * lookup table. It then reads the fixed header bytes and a table of 3-byte entries into two
 * parallel arrays, which getPrintable and the indexed accessors read back.
 */
package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;

public class HidDescriptor extends ClassSpecificDescriptor {

	int bcdHID = 0;
	short bCountryCode = 0;
	short bNumDescriptors = 0;

	short[] abDescriptorType = null;
	int[] awDescriptorLength = null;

	public HidDescriptor(SCData scData) {
		super(3, scData);

		// A type mismatch is only logged to stderr; parsing goes on with the same data.
		if (!isDeviceDescriptorValid(3, getDescriptorType())) {
			System.err.println("Wrong descriptor type for HID: "
					+ byte2hex(getDescriptorType()));
		}

		bcdHID = getShort(2);
		bCountryCode = getByte(4);
		bNumDescriptors = getByte(5);
		// bNumDescriptors sizes both arrays; zero gives empty arrays, and no entries are read or
		// printed.
		abDescriptorType = new short[bNumDescriptors];
		awDescriptorLength = new int[bNumDescriptors];
		for (int i = 0; i < bNumDescriptors; i++) {
			// Entry i starts at offset 6 + 3*i: one type byte, then a two-byte length. For
			// example, entry 1 has its type at byte 9 and its length at bytes 10-11.
			abDescriptorType[i] = getByte(6 + (i * 3));
			awDescriptorLength[i] = getShort(6 + (i * 3) + 1);
		}
	}

	@Override
	public String getPrintable() {
		StringBuilder sBuilder = new StringBuilder(512);

		sBuilder.append("\n    === HID DESCRIPTOR (class specific) ===");
		sBuilder.append("\n    Length of Descriptor = "
				+ byte2hex(getDescriptorLength()));
		sBuilder.append("\n    Descriptor Type = "
				+ byte2hex(getDescriptorType()));
		sBuilder.append("\n    Version of HID Spec. = "
				+ short2hex(getBcdHID()));
		sBuilder.append("\n    Country Code = " + byte2hex(getCountryCode()));
		sBuilder.append("\n    Number of Descriptors = "
				+ byte2hex(getNumDescriptors()));

		for (int i = 0; i < getNumDescriptors(); i++) {
			sBuilder.append("\n    --- Descriptor " + (i + 1) + " ---");
			sBuilder.append("\n    HID Descriptor Type = "
					+ byte2hex(getHidDescriptorType(i)));
			sBuilder.append("\n    HID Descriptor Length = "
					+ short2hex(getHidDescriptorLength(i)));
		}

		return sBuilder.toString();
	}

	/**
	 * @return the abDescriptorType
	 */
	public short getHidDescriptorType(int i) {
		// i must be below getNumDescriptors(), or the array access throws.
		return abDescriptorType[i];
	}

	/**
	 * @return the awDescriptorLength
	 */
	public int getHidDescriptorLength(int i) {
		return awDescriptorLength[i];
	}

	/**
	 * BCD representation of the HID Specification Release Number.
	 * 
	 * @return the HID Specification Release Number as BCD Value
	 */
	public int getBcdHID() {
		return bcdHID;
	}

	/**
	 * Country Code.
	 * 
	 * @return the Country Code
	 */
	public short getCountryCode() {
		return bCountryCode;
	}

	/**
	 * Number of subordinate class descriptors, usually only Report Descriptor.
	 * 
	 * @return the Number Of Descriptors
	 */
	public short getNumDescriptors() {
		return bNumDescriptors;
	}

	@Override
	protected boolean doContentCheck() {
		// Marks the content as checked and valid without inspecting any bytes.
		this.contentCheckDone = true;
		this.contentValid = true;

		return contentValid;
	}
}
