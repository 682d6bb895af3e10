package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

public interface IGpDataEncryptor {

	/**
	 * Encrypts the plainData according to the provided transformation.
	 * 
	 * 
	 * @param algorithm the encryption algorithm.
	 * @param data the data to be encrypted.
	 * @return the encrypted data.
	 */
	public Bytes encryptData(String algorithm, Bytes data);

	/**
	 * Encrypts the passed <code>plainData</code> according to the default
    * algorithm of the instance.
	 * 
	 * @see #getDefaultDataEncryptionAlgorithm()
	 */
	public Bytes encryptData(Bytes plainData);
   
	/**
	 * Returns the default algorithm for encryption of data.
	 */
	public String getDefaultDataEncryptionAlgorithm();
}
