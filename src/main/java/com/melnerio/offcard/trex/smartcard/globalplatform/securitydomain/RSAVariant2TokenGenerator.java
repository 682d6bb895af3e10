package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.CryptoUtils;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class provides an implementation of {@link TokenGenerator}. Token 
 * computation is performed via SHA1RSAvar2. Instances of the class can be used 
 * as a token generator and receipt verifier for 
 * <ul> 
 * <li>INSTALL [install] / INSTALL [load] commands</li>
 * <li>INSTALL [make selectable] commands</li>
 * <li>DELETE commands</li>
 * </ul>
 * 
 */
public class RSAVariant2TokenGenerator extends AbstractTokenGenerator {

	private RSAPrivateKey rsaPrivateKey;
	
	/**
	 * Creates a new instance of the RSAVariant2TokenGenerator class.
	 * 
	 * @param rsaPrivateKey The implementation of the private key used to
	 * generate receipts for the information provided to the
	 * {@link TokenGenerator#generateToken(byte[])} method.
	 */
	public RSAVariant2TokenGenerator(RSAPrivateKey rsaPrivateKey) {
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	/**
	 * Creates a new instance of the RSAVariant2TokenGenerator class.
	 * 
	 * @param modulus as byte array of the RSA modulus.
	 * @param privateExponent as byte array of the RSA private exponent.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public RSAVariant2TokenGenerator(Bytes modulus, Bytes privateExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Unlike the sibling classes, this constructor takes the Bytes type from
		// com.melnerio.offcard.util, not byte[]. Receipt uses a different Bytes class from
		// trex.core.data. The sign argument 1 keeps both values positive.
		RSAPrivateKeySpec pks = new RSAPrivateKeySpec(new BigInteger(1, modulus.toByteArray()), new BigInteger(1, privateExponent.toByteArray()));
		// The cast relies on the RSA key factory returning an RSAPrivateKey for an
		// RSAPrivateKeySpec.
		this.rsaPrivateKey = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(pks);
	}

    @Override
	public byte[] generateToken(byte[] dataToToken) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
        // This uses the same rsaVariant2MAC routine as RSAVariant2DAPGenerator, so both variant 2
        // classes sign identically for the same key.
        return CryptoUtils.rsaVariant2MAC(dataToToken, rsaPrivateKey);
    }

    /**
     * Gets a string representation of the {@link RSAVariant2TokenGenerator}
     * instance.
     * 
     * @return A string that represents this object.
     */
	@Override
	public String toString() {
		byte[] modulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getModulus());
		byte[] privateExponent = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getPrivateExponent());
		
		// The length is the encoded modulus byte count times 8, so a 128-byte encoding shows 1024.
		return String.format(	"RSAVariant2TokenGenerator {\n" +
								"\tLength: %d\n" +
								"\tModulus: %s\n" +
								"\tPrivateExponent: %s\n" +
								"}",
								modulus.length * 8,
								StringUtil.toHexString(modulus, 2),
								StringUtil.toHexString(privateExponent, 2));
	}

}
