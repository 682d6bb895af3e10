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
 * A {@link TokenGenerator} which uses a DES MAC as token.
 */
public class DESTokenGenerator extends AbstractTokenGenerator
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
    public DESTokenGenerator(byte[] desKey)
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
    public DESTokenGenerator(SecretKey desKey)
    {
        // Delegates with the encoded bytes of the given key.
        this(desKey.getEncoded());
    }

    @Override
    public byte[] generateToken(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // When called through the three-argument overload, the data is the pseudo APDU built by
        // the superclass.
        return CryptoUtils.desMAC(data, desKey);
    }

    @Override
    public String toString()
    {
        // Length is reported in bits, e.g. a 16 byte key prints as 128.
        return String.format("DESTokenGenerator {\n\tLength: %d\n\tKey: %s\n}", desKey.length * 8, StringUtil.toHexString(desKey, 2));
    }

}
