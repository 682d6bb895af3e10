package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * GPSoft interface common for all GlobalPlatform key sets.
 * 
 */
public interface IGpKeySet extends IXmlNsSerializable, Serializable, Cloneable {

	/**
	 * Redeclared public because Object.clone is protected. This lets callers clone through the
	 * interface.
	 */
	public Object clone();
	
	public Aid getAid();

	/**
	 * 
	 * @param encoder the key data encoder.
	 * @return encoded key data including informations about chaining option.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder);
	
	/**
	 * Gets the encoded data.
	 * 
	 * @param encoder the key data encoder.
	 * @return encoded data for PUT KEY command without chaining.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder);
	
	public int getKeyIndex();
	public int getKeySetVersion();
	public String getName();
	
	/**
	 * When true, GpSecureChannelKeySet.toString leaves out key values.
	 */
	public boolean isConfidential();
	public boolean isDefault();
	
	/**
    * Sets the AID of the application/security domain this key set belongs to.
    */
	public void setAid(Aid aid);
	
   /**
    * Sets whether this key set is a default key set of a card.
    */
	public void setDefault(boolean isDefault);
	
   /**
    * Sets the GP card key index.
    */
	public void setKeyIndex(int sequenceNo);
	
   /**
    * Sets the GP keyset version.
    */
	public void setKeySetVersion(int version);
   
	public void setName(String name);
	
	/**
	 * @see ICodeGeneratable#toSourceCode
	 */
	public void toSourceCode(ICodeGenerationContext context);
	
	/**
	 * Returns a string representation of the key set.
	 */
	public String toString();
}
