package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * Defines the interface for a load file cipher.
 * 
 */
public interface LoadFileCipher {
	
	/**
	 * Encrypts the provided file.
	 * 
	 * @param loadFile The load file to encrypt.
	 * @return The encrypted load file.
	 */
	public byte[] cipherLoadFile(byte[] loadFile);

}
