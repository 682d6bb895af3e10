package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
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
 * A DAP generator for generating a DAP on the basis of an DES MAC.
 */
public class DESDAPGenerator extends AbstractDAPGenerator
{
    /**
     * The DES key to be used.
     */
    private byte[] desKey;

    /**
     * Initialize with an AID of the security domain that shall be used and a DES key.
     *
     * @param sdAID
     *            the AID of the security domain.
     * @param desKey
     *            the DES key.
     */
    public DESDAPGenerator(AID sdAID, byte[] desKey)
    {
        // The security domain AID is kept by the superclass and written into every DAP block this
        // generator produces.
        super(sdAID);
        // Only 16 or 24 byte keys are accepted, the two-key and three-key triple DES sizes; the
        // check runs only when assertions are enabled.
        assert (desKey.length == 16) || (desKey.length == 24) : "Invalid key size";
        // The key is stored as a private copy, so later changes to the caller's array do not alter
        // it.
        this.desKey = Arrays.copyOf(desKey, desKey.length);
    }

    /**
     * Initialize with an AID of the security domain that shall be used and a DES key.
     *
     * @param sdAID
     *            the AID of the security domain.
     * @param desKey
     *            the DES key.
     */
    public DESDAPGenerator(AID sdAID, SecretKey desKey)
    {
        // Delegates with the key's encoded bytes, which must be 16 or 24 bytes long.
        this(sdAID, desKey.getEncoded());
    }

    @Override
    public byte[] generateSignature(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        // This DES MAC becomes the content of the C3 tag in the DAP block.
        return CryptoUtils.desMAC(data, desKey);
    }

    @Override
    public String toString()
    {
        // Length is reported in bits, e.g. a 16 byte key prints as 128.
        return String.format("DESDAPGenerator {\n\tLength: %d\n\tKey: %s\n}", desKey.length * 8, StringUtil.toHexString(desKey, 2));
    }
}
