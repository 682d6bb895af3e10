package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.NoSuchPaddingException;

/**
 * This class provides an implementation of {@link ReceiptVerifier} for
 * the variant2 RSA algorithm.
 * Instances of this class are used to verify the card's response [receipt] to
 * PUT KEY and extraditing INSTALL commands.
 * 
 */
public class RSAVariant2ReceiptVerifier extends AbstractReceiptVerifier {
	
	private RSAPublicKey rsaPublicKey;
	
	/**
	 * Creates a new instance of the {@link RSAVariant2ReceiptVerifier} class.
	 * 
	 * @param rsaPublicKey The public key to be used for the verification of a
	 * receipt
	 */
	public RSAVariant2ReceiptVerifier(RSAPublicKey rsaPublicKey) {
		this.rsaPublicKey = rsaPublicKey;
	}
	
	/**
	 * Creates a new instance of the {@link RSAVariant2ReceiptVerifier} class.
	 * 
	 * @param modulus The modulus for constructing the public key to be used for the
	 * verification of a receipt
	 * @param publicExponent The public exponent for constructing the public key
	 * to be used for the verification of a receipt
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public RSAVariant2ReceiptVerifier(byte[] modulus, byte[] publicExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// BigInteger(1, ...) reads both arrays as unsigned magnitudes, so a leading byte of 0x80
		// or higher stays positive.
		RSAPublicKeySpec pks = new RSAPublicKeySpec(new BigInteger(1, modulus), new BigInteger(1, publicExponent));
		// The cast relies on the RSA key factory returning an RSAPublicKey for an
		// RSAPublicKeySpec.
		this.rsaPublicKey = (RSAPublicKey)KeyFactory.getInstance("RSA").generatePublic(pks);
	}

    @Override
	protected boolean verifyReceiptSignature(byte[] receiptSignature, byte[] dataToVerify) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
        // CryptoUtils takes the data first and the signature second, which is the reverse of this
        // method's parameters. Unlike variant 1, this path declares NoSuchPaddingException and no
        // SignatureException.
        return CryptoUtils.verifyRsaVariant2MAC(dataToVerify, receiptSignature, rsaPublicKey);
    }

    /**
     * Gets a string representation of the {@link RSAVariant2ReceiptVerifier}
     * instance.
     * 
     * @return A string that represents this object.
     */
	@Override
	public String toString() {
		byte[] modulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPublicKey.getModulus());
		byte[] publicExponent = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPublicKey.getPublicExponent());
		
		// The length is the encoded modulus byte count times 8, so a 256-byte encoding shows 2048.
		return String.format(	"RSAVariant2ReceiptVerifier {\n" +
								"\tLength: %d\n" +
								"\tModulus: %s\n" +
								"\tPublicExponent: %s\n" +
								"}",
								modulus.length * 8,
								StringUtil.toHexString(modulus, 2),
								StringUtil.toHexString(publicExponent, 2));
	}
    
}
