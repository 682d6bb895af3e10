package com.melnerio.offcard.gp.card.apdu;

import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;

/**
 * Codec that may encrypt data, using the data encryption key set or the secure channel set here.
 */
public interface IGpApduSecureDataCodec extends IGpApduDataCodec {
	/**
	 * Set the Data Encryption key set used for data en/decryption.
	 * 
	 * @throws IllegalArgumentException
	 *             if a key set other than Data Encryption is given
	 */
	public abstract void setDataEncryptionKeySet(IGpDataEncryptionKeySet dataEncryptionKeys);

	/**
	 * Set the secure channel used for data en/decryption.
	 */
	public abstract void setSecureChannel(GpSecureChannel channel);
}
