package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

/**
 * Transformer that applies a MAC to APDU commands.
 */
public interface MACTransformer extends Transformer<APDUCommand> {

}
