/*
 * Computes the SHA-512 digest of a load file element through CryptoUtils; the private constructor
 * leaves SHA512_HASH_GENERATOR as the only instance.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA512LoadFileHashGenerator implements LoadFileHashGenerator {
    
    public static final SHA512LoadFileHashGenerator SHA512_HASH_GENERATOR = new SHA512LoadFileHashGenerator();
    
    private SHA512LoadFileHashGenerator() { }
    
    @Override
    public byte[] generateHash(byte[] aLoadFileElement) {
        return CryptoUtils.sha512(aLoadFileElement);
    }
    
}
