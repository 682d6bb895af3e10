package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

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
 * A DAP generator for generating a DAP on the basis of an AES MAC.
 */
public class AESDAPGenerator extends AbstractDAPGenerator
{
    /**
     * The AES key to be used.
     */
    private byte[] aesKey;

    /**
     * Initialize with an AID of the security domain that shall be used and an AES key.
     *
     * @param sdAID
     *            the AID of the security domain.
     * @param aesKey
     *            the AES key.
     */
    public AESDAPGenerator(AID sdAID, byte[] aesKey)
    {
        // The security domain AID is kept by the superclass and written into every DAP block this
        // generator produces.
        super(sdAID);
        // Only 16, 24 or 32 byte keys are accepted, the AES-128, AES-192 and AES-256 sizes; the
        // check runs only when assertions are enabled.
        assert (aesKey.length == 16) || (aesKey.length == 24) || (aesKey.length == 32) : "Invalid key size";
        // The key is stored as a private copy, so later changes to the caller's array do not alter
        // it.
        this.aesKey = Arrays.copyOf(aesKey, aesKey.length);
    }

    /**
     * Initialize with an AID of the security domain that shall be used and an AES key.
     *
     * @param sdAID
     *            the AID of the security domain.
     * @param aesKey
     *            the AES key.
     */
    public AESDAPGenerator(AID sdAID, SecretKey aesKey)
    {
        // Delegates with the key's encoded bytes, which must have a valid AES length.
        this(sdAID, aesKey.getEncoded());
    }

    @Override
    public byte[] generateSignature(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException
    {
        // This AES MAC becomes the content of the C3 tag in the DAP block.
        return CryptoUtils.aesMAC(data, aesKey);
    }

    @Override
    public String toString()
    {
        // Length is reported in bits, e.g. a 16 byte key prints as 128.
        return String.format("AESDAPGenerator {\n\tLength: %d\n\tKey: %s\n}", aesKey.length * 8, "****");
    }
}
