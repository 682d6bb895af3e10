/*
 * Produces tokens in two ways: from a key version, key index and host challenge, or from raw card
 * data. Only the second form may throw the listed signature, key, algorithm and cipher exceptions.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public interface TokenGenerator {
    
    byte[] generateToken(int keyVersion, int keyIndex, byte[] hostChallenge);
    byte[] generateToken(byte[] aCardData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException; 
    
}
