package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MAC transformer for SCP02 secure channels.
 */
public class SCP02MACTransformer extends AbstractTransformer<APDUCommand> implements MACTransformer {

	protected Cipher macCipher;
	protected Cipher icvCipher;
	private Key encrypt1Key;
	private Key decryptKey;
	private Key encrypt2Key;
	private byte[] icv;
	private Bytes chainingBuffer;
	private byte chainingINS;

	/**
	 * Constructs a new MAC transformer.
	 * 
	 * @param key the MAC key data
	 */
	public SCP02MACTransformer(byte[] key) {
		try {
			macCipher = Cipher.getInstance("DES/CBC/NoPadding"); //$NON-NLS-1$
			icvCipher = Cipher.getInstance("DES/ECB/NoPadding"); //$NON-NLS-1$
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		setKey(key);
		setICV(new byte[8]);
		chainingBuffer = new Bytes();
	}

	/**
	 * Gets a copy of the key data.
	 * 
	 * @return the key data
	 */
	public synchronized byte[] getKey() {
		// The third key being the same object as the first marks a 16-byte key, so 16 bytes are
		// returned. Otherwise 24 are.
		byte[] keyBytes = Arrays.copyOf(encrypt1Key.getEncoded(), (encrypt1Key == encrypt2Key) ? 16 : 24);
		System.arraycopy(decryptKey.getEncoded(), 0, keyBytes, 8, 8);
		if(encrypt1Key != encrypt2Key) {
			System.arraycopy(encrypt2Key.getEncoded(), 0, keyBytes, 16, 8);
		}
		return keyBytes;
	}

	/**
	 * Sets the key data.
	 * If {@code key} is 16 bytes long, then 8 bytes encrypt-key, 8 bytes decrypt-key and
	 * the first 8 bytes encrypt-key are used. If {@code key} is 24 bytes long, then 8 bytes
	 * encrypt-key, 8 bytes decrypt-key and 8 bytes encrypt-key are used.
	 * 
	 * @param key the key data
	 * @throws IllegalArgumentException if {@code key} is shorter than 16 bytes
	 */
	public synchronized void setKey(byte[] key) {
		// Shorter input, or a length from 17 to 23, makes SecretKeySpec throw
		// IllegalArgumentException. Bytes past 24 are ignored.
		encrypt1Key = new SecretKeySpec(key, 0, 8, "DES");
		decryptKey = new SecretKeySpec(key, 8, 8, "DES");
		// getKey relies on this shared reference to tell the 16-byte form.
		encrypt2Key = (key.length > 16) ? new SecretKeySpec(key, 16, 8, "DES") : encrypt1Key;
	}

	/**
	 * Gets a copy of the ICV data.
	 * 
	 * @return the ICV data
	 */
	public synchronized byte[] getICV() {
		return Arrays.copyOf(icv, icv.length);
	}

	/**
	 * Sets the ICV data.
	 * 
	 * @param icv the ICV data
	 * @throws IllegalArgumentException if {@code icv.length != 8}
	 */
	public synchronized void setICV(byte[] icv) {
		// A null icv fails here with a NullPointerException.
		if(icv.length != 8) {
			throw new IllegalArgumentException("illegal ICV length: " + icv.length + " (must be 8)"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		this.icv = Arrays.copyOf(icv, icv.length);
	}

	@Override
	public synchronized APDUCommand transform(APDUCommand data) {
		APDUCommand result = data;

		// no MAC calculation for interindustry-class APDUs
		if(!data.isInterindustry()) {
			try {
				// A non-empty buffer keeps the chain going, so the final command, with P1 bit 0x80
				// clear, still lands in this branch.
				if(GPCommandChainingUtils.useAmendementECommandChaining() && (((data.getP1() & 0x80) != 0) || !chainingBuffer.isEmpty()) && GPCommandChainingUtils.isCommandChainingEnabledINS(data)) {
					// amendement E supports command data in the context of command chaining
					if(chainingINS != 0 && chainingINS != data.getINS()) {
						// new command chaining session with different INS byte
						resetCommandChaining();
					}
					chainingBuffer.append(data.getDataField());
					if((data.getP1() & 0x80) == 0) {
						// The last command is MACed over the whole collected data, under its own
						// header.
						result = calculateMAC(data, chainingBuffer.toByteArray());
						resetCommandChaining();
					}
					else {
						chainingINS = data.getINS();
						// Intermediate chain commands only get the secure messaging bit, with no
						// MAC appended.
						result = data.clone().setCLA(data.getCLAWithSM(true));
					}
				}
				else {
					// either no chain or last command of chain
					result = calculateMAC(data, data.getDataField());
					// Clears any chain left over from an earlier, unfinished sequence.
					resetCommandChaining();
				}
			}
			catch(GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			catch(CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

	@Override
	public synchronized SCP02MACTransformer clone() {
		try {
			SCP02MACTransformer copy = (SCP02MACTransformer)super.clone();
			copy.macCipher = Cipher.getInstance("DES/CBC/NoPadding"); //$NON-NLS-1$
			copy.icvCipher = Cipher.getInstance("DES/ECB/NoPadding"); //$NON-NLS-1$
			copy.encrypt1Key = ClassUtil.clone(encrypt1Key);
			copy.decryptKey = ClassUtil.clone(decryptKey);
			copy.encrypt2Key = ClassUtil.clone(encrypt2Key);
			copy.icv = Arrays.copyOf(icv, icv.length);
			copy.chainingBuffer = new Bytes(chainingBuffer);
			return copy;
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized String toString() {
		return super.toString() + "[key=" + StringUtil.toHexString(getKey(), 2) + ",icv=" + StringUtil.toHexString(icv, 2) + ']'; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Resets the command chaining mode of this transformer.
	 */
	protected void resetCommandChaining() {
		chainingBuffer.clear();
		chainingINS = 0;
	}
	
	private APDUCommand calculateMAC(APDUCommand command, byte[] dataField) throws CloneNotSupportedException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		/*
		 * The MAC is calculated over the header and the padded APDU data: single DES in CBC mode with the ICV,
		 * followed by a final decrypt/encrypt step. An extended length header is used when the data length
		 * exceeds the length available with short APDUs.
		 */

		/*
		 * Compute padded length: header (4), data length (1 or 3) and data (n), padded according to
		 * ISO 9797-1 method 2 (0x80 followed by 0x00 up to a multiple of 8 bytes).
		 */

		boolean useExtAPDU = (dataField.length + 8) > 255;
		// The length byte counts the 8-byte MAC as well. For example, 248 data bytes give 256,
		// which needs the 3-byte extended form.
		int dataEnd = 4 + (useExtAPDU ? 3 : 1) + dataField.length;
		int paddingLength = dataEnd;
		// Pads to the next multiple of 8 that leaves room for the 0x80 byte. 10 data bytes give
		// dataEnd 15 and a length of 16, while 0 data bytes give dataEnd 5 and a length of 8.
		paddingLength += (8 - ((paddingLength + 1) % 8)) % 8;
		paddingLength++;
		// chain elements: APDU header, APDU data, padding

		int i;
		byte[] paddedAPDU;
		byte[] encrypted, decrypted, tmpMAC;

		paddedAPDU = new byte[paddingLength];
		// header
		paddedAPDU[0] = command.getCLAWithLcAndSM(0, true);
		// The header CLA carries the secure messaging indication, and the returned command gets
		// the same indication while keeping its logical channel.
		paddedAPDU[1] = command.getINS();
		paddedAPDU[2] = command.getP1();
		paddedAPDU[3] = command.getP2();
		if(!useExtAPDU) {
			paddedAPDU[4] = (byte)(8 + dataField.length);
		}
		else {
			paddedAPDU[4] = 0x00; // extended length indicator
			paddedAPDU[5] = (byte)((8 + dataField.length >> 8) & 0xff);
			paddedAPDU[6] = (byte)((8 + dataField.length) & 0xff);
		}
		// data
		System.arraycopy(dataField, 0, paddedAPDU, dataEnd - dataField.length, dataField.length);
		// ISO 9797 M2 padding
		paddedAPDU[dataEnd] = (byte)0x80;

		// calculate MAC
		macCipher.init(Cipher.ENCRYPT_MODE, encrypt1Key, new IvParameterSpec(icv));
		// Every block but the last goes through update, so encrypted is the final CBC block only.
		for(i = 0; i < (paddedAPDU.length - 8); i += 8) {
			macCipher.update(paddedAPDU, i, 8);
		}
		encrypted = macCipher.doFinal(paddedAPDU, i, 8);

		// Each single-block CBC step uses the same IV, and the XOR with it cancels out. The net
		// result is E(K3, D(K2, block)).
		macCipher.init(Cipher.DECRYPT_MODE, decryptKey, new IvParameterSpec(icv));
		decrypted = macCipher.doFinal(encrypted);

		macCipher.init(Cipher.ENCRYPT_MODE, encrypt2Key, new IvParameterSpec(icv));
		tmpMAC = macCipher.doFinal(decrypted);

		// icv = last MAC encrypted by K1
		icvCipher.init(Cipher.ENCRYPT_MODE, encrypt1Key);
		// The next ICV derives from this MAC, so commands must be MACed in the order they are
		// sent. The returned command is a clone with the MAC appended, and the input is not
		// modified.
		icv = icvCipher.doFinal(tmpMAC);

		// add CLA with secure Messaging indication
		return command.clone().setCLA(command.getCLAWithSM(true)).appendData(tmpMAC);
	}
}
