/*
 * Builds RSA signature blocks in the ISO 9796-2 style named by the methods: a header byte, the
 * message or a fill, a SHA-1 hash and a 0xBC trailer are joined and handed to
 * RsaDecryptor.rsaDecryptNoPadding with the private key. sha1 returns null on any failure.
 */
package com.com.forpro.guard.tools;

import com.com.forpro.guard.handlers.RsaDecryptor;

import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;

public class HashTool {

    public static final byte[] sha1(byte[] data)
    {
        try {
            MessageDigest digest = MessageDigest.getInstance("sha1");
            digest.update(data);
            return digest.digest();
        }
        catch (Exception e) {
            return null;
        }
    }


    /**
     * sha1_of_message is used as given and is not checked against message; nothing checks the
     * block length against the key.
     */
    public static final byte[] genSignIso9796M2(byte[] message, byte[] sha1_of_message, RSAPrivateKey key) {
        byte[] pp = new byte[]{0x6A};
        byte[] data = ByteArrayUtils.concat(pp, message, sha1_of_message);
        data = ByteArrayUtils.concat(data, new byte[]{(byte)0xBC});
        byte[] ret=RsaDecryptor.rsaDecryptNoPadding(key,data);
        return ret;

    }

    public static final byte[] genPadSignIso9796M2(byte[] hashValue, RSAPrivateKey key) {
        // Point two: Perform SHA1
        byte[] sha1Val = sha1(hashValue);

        // Point three: Pad the hash value
        int nonSigLen = 254 - sha1Val.length - hashValue.length - 1;
        // nonSigLen sizes the 0xBB fill so the whole block is 256 bytes. With a 32-byte hashValue
        // it is 254 - 20 - 32 - 1 = 201, and 1 + 201 + 1 + 32 + 20 + 1 = 256. hashValue must be at
        // most 233 bytes, or the array size is negative.
        byte[] pad = new byte[nonSigLen];
        for (int i = 0; i < nonSigLen; i++) {
            pad[i] = (byte) 0xBB;
        }
        // Point five: Generate the sign value
        byte[] hdr = new byte[]{0x4B};
        byte[] data = ByteArrayUtils.concat(hdr, pad, new byte[]{(byte) 0xBA}, hashValue, sha1Val, new byte[]{(byte) 0xBC});
        byte[] signOut = RsaDecryptor.rsaDecryptNoPadding(key, data);
        return signOut;

    }
}
