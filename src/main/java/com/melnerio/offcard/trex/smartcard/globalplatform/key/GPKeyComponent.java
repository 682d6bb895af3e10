/*
 * Holds one GlobalPlatform key component: an identifier byte, its plain data and whether that data
 * must be encrypted. The data is copied on construction, on set and on get, so no caller ever
 * shares the internal array.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import java.util.Arrays;

public class GPKeyComponent {

	private byte componentIdentifier;
	private byte[] plainComponentData;
	private boolean encryptionRequired;

	/**
	 * sensibleKeyComponent becomes the encryption-required flag; a null data array fails with a
	 * NullPointerException.
	 */
	public GPKeyComponent(byte componentIdentifier, byte[] plainComponentData, boolean sensibleKeyComponent) {
		this.componentIdentifier = componentIdentifier;
		this.plainComponentData = Arrays.copyOf(plainComponentData, plainComponentData.length);
		this.encryptionRequired = sensibleKeyComponent;
	}

	public byte getComponentIdentifier() {
		return componentIdentifier;
	}

	public void setComponentIdentifier(byte componentIdentifier) {
		this.componentIdentifier = componentIdentifier;
	}

	public byte[] getPlainComponentData() {
		return Arrays.copyOf(plainComponentData, plainComponentData.length);
	}

	public void setPlainComponentData(byte[] plainComponentData) {
		this.plainComponentData = Arrays.copyOf(plainComponentData, plainComponentData.length);
	}

	public boolean isEncryptionRequired() {
		return encryptionRequired;
	}

	public void setEncryptionRequired(boolean encryptionRequired) {
		this.encryptionRequired = encryptionRequired;
	}
}
