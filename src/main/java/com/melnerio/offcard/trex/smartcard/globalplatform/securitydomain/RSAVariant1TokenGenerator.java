package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

/**
 * This class provides an implementation of {@link TokenGenerator}. Token 
 * computation is performed via SHA1RSAvar1. Instances of the class can be used 
 * as a token generator and receipt verifier for 
 * <ul> 
 * <li>INSTALL [install] / INSTALL [load] commands</li>
 * <li>INSTALL [make selectable] commands</li>
 * <li>DELETE commands</li>
 * </ul>
 * 
 */
public class RSAVariant1TokenGenerator extends AbstractTokenGenerator {

	/**
	 * The private key is read by generateToken and toString, and is never checked for null.
	 */
	private RSAPrivateKey rsaPrivateKey;
	
	/**
	 * Creates a new instance of the RSAVariant1TokenGenerator class.
	 * 
	 * @param rsaPrivateKey The implementation of the private key used to
	 * generate receipts for the information provided to the
	 * {@link TokenGenerator#generateToken(byte[])} method.
	 */
	public RSAVariant1TokenGenerator(RSAPrivateKey rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	/**
	 * Creates a new instance of the RSAVariant1TokenGenerator class.
	 * 
	 * @param modulus as byte array of the RSA modulus.
	 * @param privateExponent as byte array of the RSA private exponent.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public RSAVariant1TokenGenerator(byte[] modulus, byte[] privateExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// BigInteger(1, ...) treats each array as an unsigned magnitude, so a high first byte does
		// not turn the modulus or exponent negative.
		RSAPrivateKeySpec pks = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
		// The cast relies on the RSA key factory returning an RSAPrivateKey for an
		// RSAPrivateKeySpec.
		this.rsaPrivateKey = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(pks);
	}

    @Override
	public byte[] generateToken(byte[] dataToToken) throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
        // This is the same CryptoUtils.rsaMAC call that RSAVariant1DAPGenerator uses. Tokens and
        // DAP signatures of variant 1 therefore share one signing routine.
        return CryptoUtils.rsaMAC(dataToToken, rsaPrivateKey);
    }

    /**
     * Gets a string representation of the {@link RSAVariant1TokenGenerator}
     * instance.
     * 
     * @return A string that represents this object.
     */
	@Override
	public String toString() {
		byte[] modulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getModulus());
		byte[] privateExponent = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getPrivateExponent());
		
		// The length is the encoded modulus byte count times 8, so a 128-byte encoding shows 1024.
		return String.format(	"RSAVariant1TokenGenerator {\n" +
								"\tLength: %d\n" +
								"\tModulus: %s\n" +
								"\tPrivateExponent: %s\n" +
								"}",
								modulus.length * 8,
								StringUtil.toHexString(modulus, 2),
								StringUtil.toHexString(privateExponent, 2));
	}

}
