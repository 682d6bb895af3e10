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

/**
 * Receipt verifier which computes the receipt on the basis of an DES MAC.
 */
public class DESReceiptVerifier extends AbstractReceiptVerifier
{
    /**
     * The DES key to be used.
     */
    private byte[] desKey;

    /**
     * Initialize with a DES key.
     *
     * @param desKey
     *            the DES key.
     */
    public DESReceiptVerifier(byte[] desKey)
    {
        // Only 16 or 24 byte keys are accepted; the check runs only when assertions are enabled.
        assert (desKey.length == 16) || (desKey.length == 24) : "Invalid key size";
        // The key is stored as a private copy, so later changes to the caller's array do not alter
        // it.
        this.desKey = Arrays.copyOf(desKey, desKey.length);
    }

    /**
     * Initialize with a DES key.
     *
     * @param desKey
     *            the DES key.
     */
    public DESReceiptVerifier(SecretKey desKey)
    {
        // Delegates with the encoded bytes of the given key.
        this(desKey.getEncoded());
    }

    @Override
    protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] signedData) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // The receipt is accepted only if it equals, byte for byte, the DES MAC recomputed over
        // the signed data.
        return Arrays.equals(receiptSignature, CryptoUtils.desMAC(signedData, desKey));
    }

    @Override
    public String toString()
    {
        // Length is reported in bits, e.g. a 24 byte key prints as 192.
        return String.format("DESReceiptVerifier {\n\tLength: %d\n\tKey: %s\n}", desKey.length * 8, StringUtil.toHexString(desKey, 2));
    }
}
