/*
 * Computes the SHA-384 digest of a load file element through CryptoUtils; the private constructor
 * leaves SHA384_HASH_GENERATOR as the only instance.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA384LoadFileHashGenerator implements LoadFileHashGenerator {
    
    public static final SHA384LoadFileHashGenerator SHA384_HASH_GENERATOR = new SHA384LoadFileHashGenerator();
    
    private SHA384LoadFileHashGenerator() { }
    
    @Override
    public byte[] generateHash(byte[] aLoadFileElement) {
        return CryptoUtils.sha384(aLoadFileElement);
    }
    
}
