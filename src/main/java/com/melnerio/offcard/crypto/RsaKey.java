/*
 * Holds the RSA modulus that concrete RSA keys share, copies it when the key is cloned, and adds
 * it to the inherited text description when it is set.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;

public abstract class RsaKey extends Key implements IRsaKey {
	protected Bytes _modulus;

	public Object clone() {
		RsaKey clonedObject = (RsaKey)super.clone();
		if (_modulus!=null) clonedObject._modulus = (Bytes)_modulus.clone();
		return clonedObject;
	}
	public Bytes getModulus() {
		return _modulus;
	}
	
	public String toString() {
    	BasicBytesFormatter formatter;
		
		formatter = new BasicBytesFormatter();
		formatter.setBytesPerLine(16);
		formatter.setLineSeparator("\r\n");
		StringBuffer buf = new StringBuffer(super.toString());
		{
			// Reads the field rather than getModulus(), so a subclass that derives the modulus
			// lazily prints nothing here until it has been computed.
			if (_modulus!=null) {buf.append("Modulus:\r\n"); buf.append(_modulus.toString(formatter)).append("\r\n");}
		}
		return buf.toString();
	}
}
