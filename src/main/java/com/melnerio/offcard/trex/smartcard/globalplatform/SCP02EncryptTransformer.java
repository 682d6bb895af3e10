package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * ENC transformer for SCP02 secure channels.
 */
public class SCP02EncryptTransformer extends AbstractTransformer<APDUCommand> implements EncryptTransformer {

	protected Cipher cipher;
	private Key key;
	private Bytes chainingBuffer;
	private byte chainingINS;

	/**
	 * Constructs a new ENC transformer.
	 * 
	 * @param key the encryption key data
	 */
	public SCP02EncryptTransformer(byte[] key) {
		try {
			cipher = Cipher.getInstance("DESede/CBC/NoPadding"); //$NON-NLS-1$
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		setKey(key);
		chainingBuffer = new Bytes();
	}

	/**
	 * Gets the key data.
	 * 
	 * @return the key data
	 */
	public synchronized byte[] getKey() {
		return (key instanceof GPSecretKey) ? ((GPSecretKey) key).getGPEncoded() : key.getEncoded();
	}

	/**
	 * Sets the key data.
	 * 
	 * @param key the key data
	 */
	public synchronized void setKey(byte[] key) {
		if(key == null) {
			throw new NullPointerException("key is null");
		}
		this.key = new GPSecretKey(key, "DESede");
	}

	@Override
	public synchronized APDUCommand transform(APDUCommand data) {
		APDUCommand result = data;
		
		// Interindustry commands and commands with no data pass through unchanged.
		int len = data.getDataFieldLength();
		// no encryption for interindustry-class APDUs or APDUs without command data
		if(!data.isInterindustry() && len > 0) {
			try {
				if(!data.hasSecureMessaging()) {
					throw new IllegalStateException(data.toString() + " does not indicate secure messaging in CLA byte (bit 0x04 not set in " + data.getCLA() + ')'); //$NON-NLS-1$
				}
				if(GPCommandChainingUtils.useAmendementECommandChaining() && ((data.getP1() & 0x80) != 0) && GPCommandChainingUtils.isCommandChainingEnabledINS(data)) {
					// A new chain starts when no INS is recorded or the INS changes. The buffer is
					// cleared and CBC restarts from a zero IV.
					if(chainingINS == 0 || chainingINS != data.getINS()) {
						// new command chaining session, initialize cipher
						resetCommandChaining();
						cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
						chainingINS = data.getINS();
					}
					chainingBuffer.append(data.getDataField());
					
					// process 8 byte blocks only
					int chunkLen = chainingBuffer.getLength() & ~0x07;
					// Only whole 8-byte blocks reach the cipher, for example 21 buffered bytes
					// give a 16-byte chunk. CBC state carries across update calls into the next
					// command.
					byte[] chunk = chainingBuffer.extractRange(0, chunkLen).toByteArray();
					byte[] encryptedData = cipher.update(chunk);
					result = data.clone().setDataField(encryptedData);
				}
				else {				
					// Outside a chain the data must hold at least the 8-byte MAC appended by the
					// MAC transformer.
					if(len < 8) {
						throw new IllegalStateException(data.toString() + " seems to have no MAC (data length " + len + " < 8 bytes)"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					// Exactly 8 bytes with an empty buffer is a MAC alone, which is sent without
					// encryption.
					if(len > 8 || !chainingBuffer.isEmpty()) {
						byte[] tmp;
						if(chainingINS != 0 && chainingINS == data.getINS()) {
							// terminating command
							chainingBuffer.append(data.getDataField());
							// This ends a chain: the cipher keeps the CBC state from the earlier
							// update calls, so it is not re-initialized here.
							tmp = chainingBuffer.toByteArray();
							len = tmp.length;
						}
						else {
							// no command chaining, initialize cipher
							cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));
							tmp = data.getDataField();
						}
						
						// The data to encrypt is already in tmp, so clearing here is safe, and the
						// next command starts fresh.
						resetCommandChaining(); // the command-chaining session ends with this APDU
						
						// pad and encrypt all but the last block (which is the 8 byte MAC)
						byte[] plaintext = CryptoUtils.iso9797m2Pad(Arrays.copyOf(tmp, len - 8), 8);
						// Example: 13 bytes give 5 data bytes, padded to 8 and encrypted, then the
						// 8 clear MAC bytes are appended, 16 bytes in all.
						Bytes encryptedCmd = new Bytes(cipher.doFinal(plaintext));
						encryptedCmd.append(Arrays.copyOfRange(tmp, len - 8, len));
						result = data.clone().setDataField(encryptedCmd.toByteArray());
					}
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
	public synchronized SCP02EncryptTransformer clone() {
		try {
			SCP02EncryptTransformer copy = (SCP02EncryptTransformer)super.clone();
			// A Cipher holds per-operation state, so each copy needs its own instance.
			copy.cipher = Cipher.getInstance("DESede/CBC/NoPadding"); //$NON-NLS-1$
			copy.key = ClassUtil.clone(key);
			copy.chainingBuffer = new Bytes(chainingBuffer);
			copy.chainingINS = chainingINS;
			return copy;
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public String toString() {
		return super.toString() + "[key=" + StringUtil.toHexString(getKey(), 2) + ']'; //$NON-NLS-1$
	}

	/**
	 * Resets the command chaining mode of this transformer.
	 */
	protected void resetCommandChaining() {
		chainingBuffer.clear();
		chainingINS = 0;
	}
}
