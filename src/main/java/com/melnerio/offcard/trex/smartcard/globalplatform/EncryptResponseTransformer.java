package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;

/**
 * Denotes transformers that encrypt response APDUs.
 */
public interface EncryptResponseTransformer extends Transformer<APDUResponse> {}
