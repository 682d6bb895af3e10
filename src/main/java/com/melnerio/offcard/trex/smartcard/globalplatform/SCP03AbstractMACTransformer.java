package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SCP '03 message authentication data transformer, base class.
 */
public abstract class SCP03AbstractMACTransformer<D extends DataUnit> extends AbstractTransformer<D> {
	
	/** Constant used in CMAC calculation. */
	private static final byte[] R128 = {-0x79};
	
	/** CMAC calculation cipher.<br>AES/CBC/NoPadding. */
	private Cipher cipher;
	/** CMAC calculation key. */
	private Key key;
	/** CMAC subkeys. */
	private byte[] k1, k2;
	/** Current MAC chaining value. */
	protected byte[] macChainingValue;
	
	public SCP03AbstractMACTransformer(final byte[] key) {
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		setKey(key);
		setMacChainingValueStorageArray(new byte[16]);
	}
	
	public synchronized byte[] getKey() {
		return key.getEncoded();
	}
	
	/**
	 * Subkeys are recomputed on every key change, so k1 and k2 always match the current key.
	 */
	public synchronized void setKey(final byte[] key) {
		this.key = new SecretKeySpec(Objects.requireNonNull(key), "AES");
		try {
			/*
			K1, K2 = SUBKEY (k)

			Rb = 0x00000000000000000000000000000087 for 128-bit block ciphers
			Algorithm subkey {
			1. l <- CIPHk (0b)
			2. if MSB1(l) = 0 then k1 <- l << 1
			3. else k1 <- (l << 1) XOR Rb
			4. if MSB1(k1) = 0 then k2 <- k1 << 1
			5. else k2 <- (k1 << 1) XOR Rb
			6. return k1, k2

			*/
			
			cipher.init(Cipher.ENCRYPT_MODE, this.key, new IvParameterSpec(new byte[16]));
			// Encrypts one zero block with a zero IV, the L = CIPHk(0) step of the subkey
			// algorithm.
			byte[] k = cipher.doFinal(new byte[16]);
			k1 = ByteArrayUtils.shiftLeft(k);
			// Tests the top bit of the value before the shift, because the shift has already
			// dropped that bit.
			if ((k[0] & (byte)0x80) != 0x00) {
				k1 = ByteArrayUtils.xor(k1, R128);
			}

			k2 = ByteArrayUtils.shiftLeft(k1);
			if ((k1[0] & (byte)0x80) != 0x00) {
				k2 = ByteArrayUtils.xor(k2, R128);
			}
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public synchronized byte[] getMACchainingValue() {
		// Returns a copy, so callers cannot change the chaining state through it.
		return Arrays.copyOf(macChainingValue, macChainingValue.length);
	}
	
	public synchronized void setMACchainingValue(final byte[] value) {
		if (value.length != macChainingValue.length)
			throw new IllegalArgumentException("illegal MAC chaining value length: " + value.length + " (must be" + macChainingValue.length + ')');
		// Copies into the existing array rather than replacing it, so storage handed in through
		// setMacChainingValueStorageArray sees the new value.
		System.arraycopy(value, 0, macChainingValue, 0, macChainingValue.length);
	}
	
	@Override
	public synchronized SCP03AbstractMACTransformer<D> clone() {
			try {
			@SuppressWarnings("unchecked")
			final SCP03AbstractMACTransformer<D> copy = (SCP03AbstractMACTransformer<D>) super.clone();
			// Only the cipher and key are renewed. k1, k2 and the macChainingValue array reference
			// are left as super.clone() sets them.
			copy.cipher = Cipher.getInstance("AES/CBC/NoPadding");
			copy.key = ClassUtil.clone(key);
			return copy;
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public synchronized String toString() {
		return super.toString() + '[' + "key=" + StringUtil.toHexString(getKey(), 2) + ",mcv=" + StringUtil.toHexString(macChainingValue, 2) + ']';
	}
	
	/**
	 * Must be 16 bytes. The array is adopted, not copied, so whoever passes it shares chaining
	 * state with this transformer.
	 */
	protected synchronized void setMacChainingValueStorageArray(final byte[] storage) {
		if (!(storage.length == 16))
			throw new IllegalArgumentException("illegal MAC chaining value length: " + storage.length + " (must be 16)");
		this.macChainingValue = storage;
	}
	
	/**
	 * Calculates AES-CMAC for the given input data.<br>
	 * A straightforward implementation of the CMAC pseudo-code shown in NIST SP 800-38B.
	 * 
	 * @param inputData the input data, or <code>null</code> for an empty input
	 * @return the 16 byte CMAC calculated value
	 */
	protected synchronized byte[] cmac(byte[] inputData) {
		
		/*
		ALGORITHM CMAC-GENERATE(k,M,Tlen)
		k = key for the forward cipher function
		M = bitstring to be authenticated, i.e., the message with padding if needed
		Tlen = intended tag bit length
		1. Generate the subkeys K1 and K2 as described in Sec. 6.1.
		2. Let C_0 = b_0.
		3. Divide M into n blocks M1, M2, ... Mn–1, M∗n, where M1, M2, ... Mn–1 are complete blocks.
		If M∗n is a complete block, let K = K1; otherwise let K = K2.
		4. Let Mn = M∗n ⊕ K.
		5. For i = 1 to n, let Ci = CIPHk(Ci–1 ⊕ Mi).
		6. Let T = MSBTlen(Cn).
		7. Return T.
		 */
		
		if (inputData == null)
			inputData = new byte[0];
		
		{
			// A non-empty input that is a multiple of 16 gets K1. Anything else gets 0x80 then
			// zeros up to a multiple of 16 (at least 16) and K2. Empty input becomes 16 bytes 80
			// 00..00; 20 bytes become 32 with 0x80 at index 20.
			final int l = inputData.length;
			if (l > 0 && l % 16 == 0)
				inputData = ByteArrayUtils.xor(inputData, k1);
			else {
				// pad
				inputData = Arrays.copyOf(inputData, Math.max(16, ((l + 16 - 1) & ~(16 - 1))));
				inputData[l] = (byte)0x80;
				inputData = ByteArrayUtils.xor(inputData, k2);
			}
		}
		
		try {
			// Reinitialised on every call with a zero IV so each CMAC starts from C0 = 0. setKey
			// uses the same cipher, hence synchronized.
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
			
			int i = 0;
			// All blocks but the last go through update and the last through doFinal. Its 16-byte
			// output is the untruncated tag.
			for (; i < inputData.length - 16; i += 16)
				cipher.update(inputData, i, 16);
			
			return cipher.doFinal(inputData, i, 16);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
