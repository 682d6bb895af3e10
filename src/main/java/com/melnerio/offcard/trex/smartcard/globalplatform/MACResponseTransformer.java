package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

/**
 * Transformer for MAC-protected APDU responses.
 */
public interface MACResponseTransformer extends Transformer<APDUResponse> {

}
