/*
 * Lists the secure-channel security levels as bit masks, serialised as one byte or, for
 * NO_SECURITY, as no bytes.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

public enum SecurityLevel implements ByteSequence {
	NO_SECURITY(-1), AUTHENTICATED(0), SIGNED(1), ENCRYPTED(3), FULLY_SIGNED(17), ENCRYPTED_RESPONSE_SIGNED(19), FULLY_ENCRYPTED(51);

	private final int level;

	private SecurityLevel(int level) {
		this.level = level;
	}

	public final int getBits() {
		return this.level;
	}

	/**
	 * Returns true when every bit of s is set here. ENCRYPTED (3) includes SIGNED (1) because 3 &
	 * 1 = 1, but SIGNED does not include ENCRYPTED because 1 & 3 = 1, not 3.
	 */
	public boolean includes(SecurityLevel s) {
		return (this.getBits() & s.getBits()) == s.getBits();
	}

	public final byte[] toByteArray() {
		if (this != NO_SECURITY) {
			return new byte[]{ (byte) this.level };
		}

		return new byte[]{};
	}

	public final int getLength() {
		return (this == NO_SECURITY) ? 0 : 1;
	}
}
