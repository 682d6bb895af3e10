/*
 * Performs raw RSA decryption with no padding, using a private key supplied by the caller. Any
 * failure, such as an unusable key or oversize input, is logged at SEVERE with its message and
 * yields null, so callers must check for null before using the result.
 */
package com.com.forpro.guard.handlers;

import java.security.PrivateKey;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class RsaDecryptor {

    private static final Logger LOGGER = Logger.getLogger(RsaDecryptor.class.getSimpleName());
    public static final String TAG = RsaDecryptor.class.getSimpleName();

    public static byte[] rsaDecryptNoPadding(PrivateKey key, byte[] bytesToDecrypt) {
        byte[] decryptedResult = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedResult = cipher.doFinal(bytesToDecrypt);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage());
        }

        return decryptedResult;
    }

}
