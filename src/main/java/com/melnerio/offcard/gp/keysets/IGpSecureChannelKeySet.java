package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * GPSoft interface for GlobalPlatform secure channel key sets and derivation key sets.
 * 
 * 
 */
public interface IGpSecureChannelKeySet extends IGpKeySet {

	/**
	 * Redeclared so secure channel key sets can be cloned through this interface.
	 */
	public Object clone();
	
   /**
    * Calculates the derived keys using the passed <code>staticDerivationData</code>.
    * 
    * @param staticDerivationData data to create the keys.
    */
	public void derive(Bytes staticDerivationData);
   
	/**
	 * Returns null when the key set has no data encryption key.
	 */
	public Bytes getDataEncKeyValue();

	/**
	 * Returns the derived key set for this key set.
	 */
	public IGpSecureChannelKeySet getDerivedKeySet();

	public Bytes getScEncKeyValue();
	public Bytes getScMacKeyValue();
	/**
	 * May be null; GpSecureChannelKeySet always returns null.
	 */
	public Bytes getStaticKeyDivData();
}
