/*
 * Records which of three protocol types, A, B and F, are assigned. The encoding is one byte per
 * type: 0x81, 0x82 and 0x84. assign reads the bytes into three flags, and toBytes writes a byte
 * for each set flag in the fixed order A, B, F. isEmpty and toString both derive from toBytes.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;

public class AssignedProtocols implements IBytesSerializable {

	private boolean assignProtocolTypeA;
	private boolean assignProtocolTypeB;
	private boolean assignProtocolTypeF;

	/**
	 * The boolean fields default to false, so no clear call is needed here.
	 */
	public AssignedProtocols() {

		super();
	}

	public AssignedProtocols(Bytes bytes) {
		assign(bytes);
	}

	public boolean isAssignedProtocolTypeA() {
		return assignProtocolTypeA;
	}

	public boolean isAssignedProtocolTypeB() {
		return assignProtocolTypeB;
	}

	public boolean isAssignedProtocolTypeF() {
		return assignProtocolTypeF;
	}

	public void assignProtocolTypeA(boolean s) {
		assignProtocolTypeA = s;
	}

	public void assignProtocolTypeB(boolean s) {
		assignProtocolTypeB = s;
	}

	public void assignProtocolTypeF(boolean s) {
		assignProtocolTypeF = s;
	}

	public void assign(Bytes bytes) {
		clear();
		// Null or empty input leaves all three flags false.
		if (bytes == null || bytes.isEmpty())
			return;

		// At most three bytes are allowed. Duplicates such as 81 81 pass and simply set A once.
		if (bytes.getLength() > 3) {
			throw new IllegalArgumentException("Illegal parameter");
		}

		for (int i = 0; i < bytes.getLength(); i++) {
			switch (bytes.get(i)) {
			case 0x81:
				assignProtocolTypeA = true;
				break;
			case 0x82:
				assignProtocolTypeB = true;
				break;
			case 0x84:
				assignProtocolTypeF = true;
				break;
			default:
				// Flags set by earlier bytes stay set when a later byte is rejected.
				throw new IllegalArgumentException("Illegal parameter");
			}
		}
	}

	public void clear() {
		assignProtocolTypeA = false;
		assignProtocolTypeB = false;
		assignProtocolTypeF = false;
	}

	public boolean isEmpty() {
		return toBytes().isEmpty();
	}

	/**
	 * Input order is not kept: assigning 84 81 sets F and A, and this method returns 81 84.
	 */
	public Bytes toBytes() {
		Bytes bytes = new Bytes();

		if (isAssignedProtocolTypeA()) {
			bytes.append(0x81);
		}
		if (isAssignedProtocolTypeB()) {
			bytes.append(0x82);
		}
		if (isAssignedProtocolTypeF()) {
			bytes.append(0x84);
		}

		return bytes;
	}

	public String toString() {
		StringBuffer sf = new StringBuffer();

		if (!toBytes().isEmpty()) {
			sf.append("Assigned Protocol for Implicit Selection value: ").append("\r\n");
			if (isAssignedProtocolTypeA())
				sf.append("81:Type A ").append("\r\n");

			if (isAssignedProtocolTypeB())
				sf.append("82:Type B ").append("\r\n");

			if (isAssignedProtocolTypeF())
				sf.append("84:Type F ").append("\r\n");
		}
		return sf.toString();
	}

}
