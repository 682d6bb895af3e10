package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;

/**
 * Denotes transformers that encrypt APDU commands.
 */
public interface EncryptTransformer extends Transformer<APDUCommand> {}
