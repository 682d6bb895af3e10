/*
 * Performs AES in CBC mode without cipher padding through the standard JCA Cipher. When the padded
 * entry point is used, it first adds its own padding of 0x80 followed by zeros. Failures inside
 * the cipher call come back as null rather than as exceptions.
 */
package com.com.forpro.guard.handlers;

import android.util.Log;

import com.melnerio.offcard.util.Bytes;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipherUtils {
	public static final byte [] ZERO_IV = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	public static final byte [] ONES_IV = {0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31,
			0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31};

	public static final byte [] ONES_KEY = {0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31};

	/**
	 * The key spec is built before the try, so a null or empty key throws IllegalArgumentException
	 * to the caller. Any later failure is logged and returns null, for example a key length AES
	 * rejects or NoPadding data that is not a whole number of 16-byte blocks.
	 */
	private static byte[] runCipher(String name, boolean encrypt, byte [] key, byte [] iv,  byte[] data) {

		SecretKeySpec sKeySpec = new SecretKeySpec(key, "AES");

		try {
			IvParameterSpec initVec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(name);
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sKeySpec, initVec);

			return cipher.doFinal(data);
		} catch (Exception ex) {
			Log.e("err", ex.getMessage(), ex);

			return null;
		}
	}

	public static byte[] aesCbcEncrypt(byte [] key, byte [] iv,  byte[] data) {

		return runCipher("AES/CBC/NoPadding", true, key, iv, data);
	}

	public static byte[] padIso7816(byte[] input) {
		// Appends 0x80, then zero bytes so the length becomes a multiple of the 16-byte AES block
		Bytes bytes = new Bytes(input);
		bytes.append(128);
		// The outer modulo stops an already aligned length from gaining a whole block of zeros.
		// Example: 20 bytes become 21, 21 % 16 = 5, so 11 zeros are added for a total of 32.
		// Example: 15 bytes become 16, so no zeros are added.
		int padding = (16 - bytes.getLength() % 16) % 16;
		byte[] pad = new byte[padding];

		for (int i = 0; i < pad.length; i++) {
			pad[i] = 0;
		}

		bytes.append(new Bytes(pad));

		return bytes.toByteArray();
	}

	/**
	 * Padding always yields a multiple of 16 bytes, which is what NoPadding CBC requires, so input
	 * length alone cannot make this return null.
	 */
	public static byte[] aesCbcEncryptPadded(byte [] key, byte [] iv,  byte[] data) {

		return aesCbcEncrypt(key, iv, padIso7816(data));
	}
}
