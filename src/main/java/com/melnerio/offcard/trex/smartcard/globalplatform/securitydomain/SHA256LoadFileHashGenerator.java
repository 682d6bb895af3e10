/*
 * Computes the SHA-256 digest of a load file element through CryptoUtils; the private constructor
 * leaves SHA256_HASH_GENERATOR as the only instance.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA256LoadFileHashGenerator implements LoadFileHashGenerator {
    
    public static final SHA256LoadFileHashGenerator SHA256_HASH_GENERATOR = new SHA256LoadFileHashGenerator();
    
    private SHA256LoadFileHashGenerator() { }
    
    @Override
    public byte[] generateHash(byte[] aLoadFileElement) {
        return CryptoUtils.sha256(aLoadFileElement);
    }
    
}
