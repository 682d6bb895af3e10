package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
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
 * This class provides an implementation of {@link DAPGenerator}.
 * Instances of the class can be used as a generator to generate DAP signatures
 * as required for INSTALL [install] and PUT KEY commands.
 * 
 */
public class RSAVariant1DAPGenerator extends AbstractDAPGenerator {

	private RSAPrivateKey rsaPrivateKey;

	/**
	 * Constructor
	 * 
	 * @param sdAID The AID of the Security Domain, which token verification
	 * privileges will be used.
	 * @param rsaPrivateKey the RSA private key for generating the DAP.
	 */
	public RSAVariant1DAPGenerator(AID sdAID, RSAPrivateKey rsaPrivateKey) {
		// Java requires the call to the super constructor to come first. The key is stored
		// afterwards and is not checked for null here.
		super(sdAID);
		this.rsaPrivateKey = rsaPrivateKey;
	}
	
	/**
	 * Creates a new instance of the {@link RSAVariant1DAPGenerator} class.
	 * 
	 * @param sdAID The AID of the Security Domain, which token verification
	 * privileges will be used.
	 * @param modulus as byte array of the RSA modulus.
	 * @param privateExponent as byte array of the RSA private exponent.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public RSAVariant1DAPGenerator(AID sdAID, byte[] modulus, byte[] privateExponent) throws NoSuchAlgorithmException, InvalidKeySpecException {
		super(sdAID);
		// The sign argument 1 reads each array as an unsigned magnitude, so a leading byte such as
		// 0x80 counts as 128 rather than making the value negative.
		RSAPrivateKeySpec pks = new RSAPrivateKeySpec(new BigInteger(1, modulus), new BigInteger(1, privateExponent));
		// The cast relies on the RSA key factory returning an RSAPrivateKey for an
		// RSAPrivateKeySpec. An unsupported spec surfaces as InvalidKeySpecException.
		this.rsaPrivateKey = (RSAPrivateKey)KeyFactory.getInstance("RSA").generatePrivate(pks);
	}

	/**
	 * Calculates a signature for the given SHA1 hash byte array with
	 * RSA algorithm.
	 *
	 * @param hashData
	 *            the byte array on which to calculate a RSA MAC (SHA-1 Hash data block)
	 * @return the calculated MAC.
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
    @Override
	public byte[] generateSignature(byte[] hashData) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		// This is the same CryptoUtils.rsaMAC call that RSAVariant1TokenGenerator uses, so variant
		// 1 DAP signatures and tokens come from one routine and the same kind of key.
		return CryptoUtils.rsaMAC(hashData, rsaPrivateKey);
	}
	
	/**
	 * Gets a string representation of the {@link RSAVariant1DAPGenerator}
	 * instance.
	 * 
	 * @return A string that represents this object.
	 */
	@Override
	public String toString() {
		byte[] modulus = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getModulus());
		byte[] privateExponent = ByteArrayUtils.encodeBigIntegerUnsigned(this.rsaPrivateKey.getPrivateExponent());
		
		// The length is the byte count of the encoded modulus times 8, so a 128-byte encoding
		// shows 1024.
		return String.format(	"RSAVariant1DAPGenerator {\n" +
								"\tLength: %d\n" +
								"\tModulus: %s\n" +
								"\tPrivateExponent: %s\n" +
								"}",
								modulus.length * 8,
								StringUtil.toHexString(modulus, 2),
								StringUtil.toHexString(privateExponent, 2));
	}

}
