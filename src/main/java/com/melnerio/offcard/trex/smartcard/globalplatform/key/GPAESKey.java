/*
 * Wraps raw AES key bytes as a JCE secret key that also describes itself as GlobalPlatform key
 * components and produces a key check value. The bytes are held by SecretKeySpec, which supplies
 * both the single component's data and the key for the check-value cipher.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class GPAESKey extends SecretKeySpec implements GPKey {

	private static final long serialVersionUID = 83169961615126226L;

	public GPAESKey(byte[] rawAESKeyData) {
		this(rawAESKeyData, 0, rawAESKeyData.length);
	}

	public GPAESKey(byte[] aesKey, int offset, int len) {
		super(aesKey, offset, len, "AES");
	}

	@Override
	public GPKeyComponent[] getGPComponents() {
		return new GPKeyComponent[]{new GPKeyComponent((byte) 0x88, this.getEncoded(), true)};
	}

	@Override
	public byte[] getKeyCheckValue() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, this);
		// The check value is the first three bytes of one AES/ECB block over sixteen 0x01 bytes;
		// NoPadding works because the input is exactly one block.
		byte[] msg = new byte[16];
		Arrays.fill(msg, (byte) 0x01);
		return Arrays.copyOf(c.doFinal(msg), 3);
	}
}
