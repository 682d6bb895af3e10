package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * Instances of this interface are used for generating DAPs blocks.
 */
public interface DAPGenerator
{
    /**
     * Generate the DAP block for the given data.
     *
     * @param data
     *            the data.
     * @return the DAP block.
     */
    byte[] generateDAP(byte[] data);
}
