package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Receipt verifier which computes the receipt on the basis of an AES MAC.
 */
public class AESReceiptVerifier extends AbstractReceiptVerifier
{
    /**
     * The AES key to be used.
     */
    private byte[] aesKey;

    /**
     * Initialize with an AES key.
     *
     * @param aesKey
     *            the AES key.
     */
    public AESReceiptVerifier(byte[] aesKey)
    {
        // Only 16, 24 or 32 byte keys are accepted; the check runs only when assertions are
        // enabled.
        assert (aesKey.length == 16) || (aesKey.length == 24) || (aesKey.length == 32) : "Invalid key size";
        // The key is stored as a private copy, so later changes to the caller's array do not alter
        // it.
        this.aesKey = Arrays.copyOf(aesKey, aesKey.length);
    }

    /**
     * Initialize with an AES key.
     *
     * @param aesKey
     *            the AES key.
     */
    public AESReceiptVerifier(SecretKey aesKey)
    {
        // Delegates with the encoded bytes of the given key.
        this(aesKey.getEncoded());
    }

    @Override
    protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] signedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException
    {
        // The receipt is accepted only if it equals, byte for byte, the AES MAC recomputed over
        // the signed data; a length mismatch gives false.
        return Arrays.equals(receiptSignature, CryptoUtils.aesMAC(signedData, aesKey));
    }

    @Override
    public String toString()
    {
        // Length is reported in bits, e.g. a 32 byte key prints as 256.
        return String.format("AESReceiptVerifier {\n\tLength: %d\n\tKey: %s\n}", aesKey.length * 8, StringUtil.toHexString(aesKey, 2));
    }
}
