package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.ECMath;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;

/**
 * Receipt verifier which computes the receipt on the basis of an ECDSA signature.
 */
public class ECDSAReceiptVerifier extends AbstractReceiptVerifier
{
    /**
     * The elliptic curve public key for verifying the signature.
     */
    private ECPublicKey ecPublicKey;

    /**
     * Initialize with an elliptic curve public key.
     *
     * @param ecPublicKey
     *            the elliptic curve public key.
     */
    public ECDSAReceiptVerifier(ECPublicKey ecPublicKey)
    {
        // The key reference is stored as given, not copied.
        this.ecPublicKey = ecPublicKey;
    }

    @Override
    protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] signedData) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException
    {
        // The signature is checked with the public key rather than recomputed and compared,
        // because ECDSA signatures need not be reproducible.
        return CryptoUtils.verifyEcDSAMAC(signedData, receiptSignature, ecPublicKey);
    }

    @Override
    public String toString()
    {
        // Encode the public point W
        byte[] w = ECMath.ecPoint2ANSIx962Uncompressed(ecPublicKey.getW(), ecPublicKey.getParams());
        // Length is the bit length of the curve order; W is printed in uncompressed point
        // encoding.
        return String.format("ECDSAReceiptVerifier {\n\tLength: %d\n\tW: %s\n}", ecPublicKey.getParams().getOrder().bitLength(), StringUtil.toHexString(w, 2));
    }
}
