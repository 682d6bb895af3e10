package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Abstract implementation for a DAP generator.
 */
public abstract class AbstractDAPGenerator implements DAPGenerator
{
    /**
     * The AID of the security domain which shall be used when generating the DAP.
     */
    private AID securityDomain;

    /**
     * Create a DAP generator for the given security domain.
     *
     * @param securityDomain
     *            the AID of the security domain.
     */
    protected AbstractDAPGenerator(AID securityDomain)
    {
        // The same AID is written into every DAP block this generator produces.
        this.securityDomain = securityDomain;
    }

    /**
     * Generate the cryptographic signature over the given byte sequence, e.g. using a MAC.
     *
     * @param data
     *            the data.
     * @return the signature.
     * @throws InvalidAlgorithmParameterException
     *             In case of an error.
     * @throws InvalidKeyException
     *             In case of an error.
     * @throws NoSuchAlgorithmException
     *             In case of an error.
     * @throws SignatureException
     *             In case of an error.
     * @throws BadPaddingException
     *             In case of an error.
     * @throws IllegalBlockSizeException
     *             In case of an error.
     * @throws NoSuchPaddingException
     *             In case of an error.
     * @throws ShortBufferException
     *             In case of an error.
     */
    protected abstract byte[] generateSignature(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException;

    /**
     * Builds tag E2 containing tag 4F with the security domain AID, followed by tag C3 with the
     * signature, in that order.
     */
    @Override
    public byte[] generateDAP(byte[] data)
    {
        TLV dapBlock;
        try
        {
            // The signature is computed inside the try so that any checked cryptographic exception
            // from a subclass is wrapped.
            dapBlock = new TLV(0xe2, new ByteSequence[] { new TLV(0x4f, securityDomain), new TLV(0xc3, generateSignature(data)) });
        }
        catch (Exception e)
        {
            // Rethrown unchecked because the DAPGenerator interface method declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
        return dapBlock.toByteArray();
    }

}
