package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.StringProperties;

/** This interface bundles the methods to enable a PIN verification or
 * modification by the terminal SPE.
 */
public interface ISpeController
{
    /**
     * Returns the PIN properties from the SPE.
     */
    StringProperties getSpeProperties()
        throws TerminalException;

    /**
     * Offers a PIN modification by the terminal SPE.
     * 
     * @param parameters PIN modification parameters
     * @return the response APDU, an according {@link SpeTerminalException}
     * is thrown on failure.
     */        
    ResponseApdu modifyPin ( SpeModificationParameters parameters )
        throws SpeTerminalException;

    /**
     * Offers a PIN verification by the terminal SPE.
     * 
     * @param parameters PIN verification parameters
     * @return the response APDU, an according {@link SpeTerminalException}
     * is thrown on failure.
     */        
    ResponseApdu verifyPin ( SpeVerificationParameters parameters )
        throws SpeTerminalException;

}
