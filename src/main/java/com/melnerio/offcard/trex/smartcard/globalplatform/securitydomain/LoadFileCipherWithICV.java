package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * Defines the interface for a load file cipher, which use an ICV (initiation
 * chaining value).
 * 
 */
public interface LoadFileCipherWithICV extends LoadFileCipher {
	
	/**
	 * Returns the ICV (initiation chaining value), which must be transmitted
	 * to the card.
	 * 
	 * @return The ICV.
	 */
	public byte[] getICV();

}
