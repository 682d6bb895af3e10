package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * GPSoft interface for parameters in delegated management.
 * 
 */
public interface IGpTokenParameter extends IXmlNsSerializable, Serializable {
   /**
    * @see ICodeGeneratable
    */
	public void toSourceCode(ICodeGenerationContext context);
}
