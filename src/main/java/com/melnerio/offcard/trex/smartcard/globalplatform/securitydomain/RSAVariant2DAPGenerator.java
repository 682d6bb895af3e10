package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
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
 * This class provides an implementation of {@link DAPGenerator}.
 * 
 * Instances of the class can be used as a generator to generate DAP signatures
 * as required for INSTALL [install] and PUT KEY commands.
 * 
 */
public class RSAVariant2DAPGenerator extends AbstractDAPGenerator {

	private RSAPrivateKey rsaPrivateKey;
	
	/**
	 * Creates a new instance of the RSAVariant2DAPGenerator class.
	 * 
	 * @param sdAID The AID of the Security Domain, which token verification
	 * privileges will be used.
	 * @param rsaPrivateKey the RSA private key for generating the DAP.
	 */
	public RSAVariant2DAPGenerator(AID sdAID, RSAPrivateKey rsaPrivateKey) {
		// Java requires super(sdAID) to come first. The key is stored afterwards without a null
		// check.
		super(sdAID);
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	/**
	 * Creates a new instance of the RSAVariant2DAPGenerator class.
	 * 
	 * @param sdAID The AID of the Security Domain, which token verification
	 * privileges will be used.
	 * @param modulus as byte array of the RSA modulus.
	 * @param privateExponent as byte array of the RSA private exponent.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public RSAVariant2DAPGenerator(AID sdAID, byte[] modulus, byte[] privateExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
		super(sdAID);
		// The sign argument 1 keeps values with a first byte of 0x80 or higher positive, for
		// example {0x80} is 128.
		RSAPrivateKeySpec pks = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
		// The cast relies on the RSA key factory returning an RSAPrivateKey for this spec type.
		this.rsaPrivateKey = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(pks);
	}

	/**
	 * Generates a signature for token verification with the
	 * SHA1RSAvar2 signature method.
	 * 
	 * @param dataToToken the Token data to generate a SHA1RSAvar2 signature
	 * for and to used in order to verify an already given SHA1RSAvar2
	 * signature. This includes:
	 * <ul>
	 * <li>computation of a SHA-1 hash over the data block to be verified</li>
	 * <li>MAC computation based on the hash</li>
	 * </ul>
	 * @return the SHA1RSAvar2 MAC value that corresponds to the provided
	 * data.
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
    @Override
	public byte[] generateSignature(byte[] dataToToken) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
        // Variant 2 goes through rsaVariant2MAC, not rsaMAC. Its failures therefore arrive as
        // padding and block-size exceptions instead of the SignatureException thrown by the
        // variant 1 generators, and callers must handle the different checked exceptions.
        return CryptoUtils.rsaVariant2MAC(dataToToken, rsaPrivateKey);
    }

	/**
	 * Gets a string representation of the {@link RSAVariant2DAPGenerator}
	 * instance.
	 * 
	 * @return A string that represents this object.
	 */
	@Override
	public String toString() {
		byte[] modulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getModulus());
		byte[] privateExponent = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getPrivateExponent());
		
		// The length is the encoded modulus byte count times 8, so a 128-byte encoding shows 1024.
		return String.format(	"RSAVariant2DAPGenerator {\n" +
								"\tLength: %d\n" +
								"\tModulus: %s\n" +
								"\tPrivateExponent: %s\n" +
								"}",
								modulus.length * 8,
								StringUtil.toHexString(modulus, 2),
								StringUtil.toHexString(privateExponent, 2));
	}

}
