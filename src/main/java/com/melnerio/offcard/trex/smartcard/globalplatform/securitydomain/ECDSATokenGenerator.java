package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;

/**
 * A {@link TokenGenerator} which uses a ECDSA signature as token.
 */
public class ECDSATokenGenerator extends AbstractTokenGenerator
{
    /**
     * The elliptic curve private key for generating the signature.
     */
    private ECPrivateKey ecPrivateKey;

    /**
     * Initialize with an elliptic curve private key.
     *
     * @param ecPrivateKey
     *            the private key.
     */
    public ECDSATokenGenerator(ECPrivateKey ecPrivateKey)
    {
        // The key reference is stored as given, not copied.
        this.ecPrivateKey = ecPrivateKey;
    }

    @Override
    public byte[] generateToken(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
    {
        // When called through the three-argument overload, the data is the pseudo APDU built by
        // the superclass.
        return CryptoUtils.ecDSAMAC(data, ecPrivateKey);
    }

    @Override
    public String toString()
    {
        // Secret scalar S
        byte[] s = ByteArrayUtils.encodeBigIntegerUnsigned(ecPrivateKey.getS());
        // Length is the bit length of the curve order, not the byte length of S.
        return String.format("ECDSATokenGenerator {\n\tLength: %d\n\tS: %s\n}", ecPrivateKey.getParams().getOrder().bitLength(), StringUtil.toHexString(s, 2));
    }

}
