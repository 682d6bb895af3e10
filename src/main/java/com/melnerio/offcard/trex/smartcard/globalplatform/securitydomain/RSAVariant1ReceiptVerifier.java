package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

/**
 * This class provides an implementation of {@link ReceiptVerifier} for
 * the variant1 RSA algorithm.
 * Instances of this class are used to verify the card's response [receipt] to
 * PUT KEY and extraditing INSTALL commands.
 * 
 */
public class RSAVariant1ReceiptVerifier extends AbstractReceiptVerifier {

	/**
	 * This is the key read by both verifyReceiptSignature and toString. The constructors never
	 * check it for null.
	 */
	private RSAPublicKey rsaPublicKey;
	
	/**
	 * Creates a new instance of the {@link RSAVariant1ReceiptVerifier} class.
	 * 
	 * @param rsaPublicKey The public key to be used for the verification of a
	 * receipt
	 */
	public RSAVariant1ReceiptVerifier(RSAPublicKey rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}
	
	/**
	 * Creates a new instance of the {@link RSAVariant1ReceiptVerifier} class.
	 * 
	 * @param modulus The modulus for constructing the public key to be used for the
	 * verification of a receipt
	 * @param publicExponent The public exponent for constructing the public key
	 * to be used for the verification of a receipt
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public RSAVariant1ReceiptVerifier(byte[] modulus, byte[] publicExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The sign argument 1 reads both arrays as unsigned magnitudes, so a modulus whose first
		// byte is 0x80 or higher is not taken as negative.
		RSAPublicKeySpec pks = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
		// The cast relies on the RSA key factory returning an RSAPublicKey for an
		// RSAPublicKeySpec.
		this.rsaPublicKey = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(pks);
	}

    @Override
	protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] dataToVerify) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
        // The argument order differs from this method's own parameters: CryptoUtils takes the data
        // first and the signature second. Swapping them would check the wrong buffers.
        return CryptoUtils.verifyRsaMAC(dataToVerify, receiptSignature, rsaPublicKey);
    }

    /**
     * Gets a string representation of the {@link RSAVariant1ReceiptVerifier}
     * instance.
     * 
     * @return A string that represents this object.
     */
	@Override
	public String toString() {
		byte[] modulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPublicKey.getModulus());
		byte[] publicExponent = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPublicKey.getPublicExponent());
		
		// The length is the encoded modulus byte count times 8, so a 256-byte encoding shows 2048.
		return String.format(	"RSAVariant1ReceiptVerifier {\n" +
								"\tLength: %d\n" +
								"\tModulus: %s\n" +
								"\tPublicExponent: %s\n" +
								"}",
								modulus.length * 8,
								StringUtil.toHexString(modulus, 2),
								StringUtil.toHexString(publicExponent, 2));
	}
    
}
