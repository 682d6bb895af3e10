/*
 * Wraps raw DES or triple-DES key bytes as a secret key that yields one GlobalPlatform key
 * component and a key check value. The constructor picks the algorithm name from the key length,
 * and that name then selects the cipher used for the check value.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class GPDESKey extends GPSecretKey implements GPKey {

	private static final long serialVersionUID = 83169961615126226L;

	public GPDESKey(byte[] rawDESKeyData) {
		this(rawDESKeyData, 0, rawDESKeyData.length);
	}

	public GPDESKey(byte[] rawDESKeyData, int offset, int len) {
		// More than eight bytes selects DESede, otherwise DES; for example the 16-byte keys from
		// GPKeyGenerator.generateDESKey become DESede.
		super(rawDESKeyData, offset, len, (len > 8) ? "DESede" : "DES");
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		return new GPKeyComponent[]{
				new GPKeyComponent((byte) 0x80, getGPEncoded(),
						true)};
	}


	@Override
	public byte[] getKeyCheckValue() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = Cipher.getInstance(getAlgorithm() + "/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, this);
		// Encrypts one block of eight zero bytes and keeps the first three result bytes.
		return Arrays.copyOf(c.doFinal(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}), 3);
	}
}
