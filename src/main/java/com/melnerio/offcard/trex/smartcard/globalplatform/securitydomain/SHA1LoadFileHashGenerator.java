/*
 * Computes the SHA-1 digest of a load file element through CryptoUtils; the private constructor
 * leaves SHA1_HASH_GENERATOR as the only instance.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;

public final class SHA1LoadFileHashGenerator implements LoadFileHashGenerator {
    
    public static final SHA1LoadFileHashGenerator SHA1_HASH_GENERATOR = new SHA1LoadFileHashGenerator();
    
    private SHA1LoadFileHashGenerator() { }
    
    @Override
    public byte[] generateHash(byte[] aLoadFileElement) {
        return CryptoUtils.sha1(aLoadFileElement);
    }
    
}
