package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * GPSoft interface for GlobalPlatform data encryption key sets.
 * 
 */
public interface IGpDataEncryptionKeySet extends IGpDataEncryptor, IGpKeySet {

	/**
	 * Returns the value of the key.
	 */
	public Bytes getKeyValue();
}
