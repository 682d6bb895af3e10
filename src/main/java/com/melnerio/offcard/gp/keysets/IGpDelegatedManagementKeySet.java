package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * GPSoft interface for GlobalPlatform Delegated Management key sets and derivation key sets.
 * 
 * 
 */
public interface IGpDelegatedManagementKeySet extends IGpKeySet, IGpTokenParameter {

	/**
   * Calculate the token for the confirmation data.
   * 
	 * @param confirmationData the confirmation data
	 * @return the generated token
	 */
	public GpToken createToken(Bytes confirmationData);

	/**
	 * Returns the token length.
	 */
	public int getGeneratedTokenLength();
}
