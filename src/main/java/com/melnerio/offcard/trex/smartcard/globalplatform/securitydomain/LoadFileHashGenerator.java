package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * Defines the interface for generation of a hash value, used to compute the LoadToken.
 * The LoadToken is used to install a program on a card.
 */
public interface LoadFileHashGenerator {
	
	/**
	 * Generates a hash data block.
	 * 
	 * @param loadFile The load file for which to generate the hash data
	 * block.
	 * @return The hash data block for the provided load file.
	 */
	public byte[] generateHash(byte[] loadFile);

}
