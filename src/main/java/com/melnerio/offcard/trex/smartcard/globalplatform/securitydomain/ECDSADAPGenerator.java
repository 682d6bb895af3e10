package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;

/**
 * A DAP generator for generating a DAP on the basis of an ECDSA signature.
 */
public class ECDSADAPGenerator extends AbstractDAPGenerator
{
    /**
     * The elliptic curve private key for generating the signature.
     */
    private ECPrivateKey ecPrivateKey;

    /**
     * Initialize with an AID of the security domain that shall be used and an elliptic curve private key for generating
     * the signature.
     *
     * @param sdAID
     *            the AID of the security domain.
     * @param ecPrivateKey
     *            the elliptic curve private key.
     */
    public ECDSADAPGenerator(AID sdAID, ECPrivateKey ecPrivateKey)
    {
        // The security domain AID is kept by the superclass and written into every DAP block this
        // generator produces.
        super(sdAID);
        // The key reference is stored as given, not copied.
        this.ecPrivateKey = ecPrivateKey;
    }

    @Override
    public byte[] generateSignature(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
    {
        // The ECDSA signature takes the place of the MAC in the C3 tag of the DAP block.
        return CryptoUtils.ecDSAMAC(data, ecPrivateKey);
    }

    @Override
    public String toString()
    {
        // Secret scalar S
        byte[] s = ByteArrayUtils.encodeBigIntegerUnsigned(ecPrivateKey.getS());
        // Length is the bit length of the curve order, not of S; e.g. a curve with a 256-bit order
        // prints 256.
        return String.format("ECDSADAPGenerator {\n\tLength: %d\n\tS: %s\n}", ecPrivateKey.getParams().getOrder().bitLength(), StringUtil.toHexString(s, 2));
    }

}
