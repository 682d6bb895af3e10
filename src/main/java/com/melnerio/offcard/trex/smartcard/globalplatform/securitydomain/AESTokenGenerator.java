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
 * A {@link TokenGenerator} which uses a AES MAC as token.
 */
public class AESTokenGenerator extends AbstractTokenGenerator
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
    public AESTokenGenerator(byte[] aesKey)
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
    public AESTokenGenerator(SecretKey aesKey)
    {
        // Delegates with the encoded bytes of the given key.
        this(aesKey.getEncoded());
    }

    @Override
    public byte[] generateToken(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException
    {
        // When called through the three-argument overload, the data is the pseudo APDU built by
        // the superclass.
        return CryptoUtils.aesMAC(data, aesKey);
    }

    @Override
    public String toString()
    {
        // Length is reported in bits, e.g. a 24 byte key prints as 192.
        return String.format("AESTokenGenerator {\n\tLength: %d\n\tKey: %s\n}", aesKey.length * 8, StringUtil.toHexString(aesKey, 2));
    }
}
