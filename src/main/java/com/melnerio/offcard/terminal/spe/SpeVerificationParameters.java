/*
 * Verify-PIN parameters add nothing to SpeParameters; the constructor passes its four arguments
 * unchanged, so defaults such as 15 for both timeouts apply.
 */
package com.melnerio.offcard.terminal.spe;

import com.melnerio.offcard.util.Bytes;

/**
 * Defines parameters for the SPE operation PIN verify.
 */

public class SpeVerificationParameters
    extends SpeParameters
{

    public SpeVerificationParameters(Bytes commandTemplate, 
            ISpePinFormat pinFormat, 
            int minPinDigitCount, 
            int maxPinDigitCount) 
    {
        super(commandTemplate, pinFormat, minPinDigitCount, maxPinDigitCount);
    }

}
