/*
 * Creates random symmetric keys, RSA key pairs and EC key pairs wrapped in the GlobalPlatform key
 * classes. Symmetric and EC keys take bytes from one shared SecureRandom. RSA pairs come from the
 * JCE RSA KeyPairGenerator, with any failure rethrown as IllegalStateException. An EC pair's two
 * keys share one domain parameter object, so flags set on it later affect both.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;
import com.melnerio.offcard.xtrex.util.ECMath;
import com.melnerio.offcard.xtrex.util.tupel.Pair;
import com.melnerio.offcard.xtrex.util.tupel.Triple;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class GPKeyGenerator {

	private static final SecureRandom secureRandom = new SecureRandom();

	private GPKeyGenerator() {
	}

	public static GPDESKey generateDESKey() {
		// Sixteen bytes make GPDESKey pick DESede; parity bits are left as drawn.
		byte[] keyData = new byte[16];
		secureRandom.nextBytes(keyData);
		return new GPDESKey(keyData);
	}

	public static Triple<GPDESKey, GPDESKey, GPDESKey> generate3DESKeys() {
		return new Triple<>(generateDESKey(), generateDESKey(), generateDESKey());
	}

	public static GPAESKey generateAESKey(int keySize) {
		// The assert runs only with assertions enabled; the key length is keySize / 8, e.g. 128
		// gives 16 bytes.
		assert (keySize == 128 || keySize == 192 || keySize == 256) : "Invalid key size: " + keySize;
		byte[] keyData = new byte[keySize / 8];
		secureRandom.nextBytes(keyData);
		return new GPAESKey(keyData);
	}

	public static Triple<GPAESKey, GPAESKey, GPAESKey> generate3AESKeys(int keySize) {
		return new Triple<>(generateAESKey(keySize), generateAESKey(keySize), generateAESKey(keySize));
	}

	public static Pair<GPRSAPrivateKey, GPRSAPublicKey> generateRSAKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
			KeyPair rsaKeyPair = generator.generateKeyPair();
			return new Pair<>(
					new GPRSAPrivateKey((RSAPrivateKey) rsaKeyPair.getPrivate()),
					new GPRSAPublicKey((RSAPublicKey) rsaKeyPair.getPublic()));
		} catch (Exception e) {
			// Also covers a key size that initialize rejects.
			throw new IllegalStateException(e);
		}
	}

	public static Pair<GPRSAPrivateCRTKey, GPRSAPublicKey> generateRSACRTKeyPair(int keySize) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keySize);
			KeyPair rsaKeyPair = generator.generateKeyPair();
			return new Pair<>(
					new GPRSAPrivateCRTKey((RSAPrivateCrtKey) rsaKeyPair.getPrivate()),
					new GPRSAPublicKey((RSAPublicKey) rsaKeyPair.getPublic()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Pair<GPECPrivateKey, GPECPublicKey> generateECKeyPair(GPECParameterSpec domainParameters) {
		assert domainParameters != null : "The curve parameters cannot be null";
		// Starting at the order makes the loop condition true, so at least one value is drawn; the
		// loop ends once a value is strictly below the order.
		BigInteger maxD = domainParameters.getOrder();

		byte[] randOrder = new byte[domainParameters.getFieldSizeInBytes()];
		// Mask of the highest set bit of the order's first encoded byte and every bit below it:
		// (highestOneBit(b) << 1) - 1, e.g. 0x01 gives 0x01 and 0xFF gives 0x1FF, cast to 0xFF.
		byte leadingByteMask = (byte) ((Integer.highestOneBit(ByteArrayUtils.encodeBigIntegerUnsigned(domainParameters.getOrder())[0] & 0xFF) << 1) - 1);
		// draw random values until one is below the curve order
		while (maxD.compareTo(domainParameters.getOrder()) != -1)
		{
			secureRandom.nextBytes(randOrder);
			// Clears every bit above the highest set bit of the order's first byte, which makes values at or
			// above the order less likely. If the first byte is 0x7F, the top bit is always
			// cleared.
			randOrder[0] &= leadingByteMask;
			maxD = new BigInteger(1, randOrder);
		}
		BigInteger privateKey = maxD;
		// The public point is the generator multiplied by the private scalar.
		return new Pair<>(
				new GPECPrivateKey(privateKey, domainParameters),
				new GPECPublicKey(ECMath.multiplyPoint(domainParameters.getGenerator(), privateKey, domainParameters), domainParameters));
	}


	public static Pair<GPECPrivateKey, GPECPublicKey> generateECKeyPair(String curveName) {
		// Resolves the name through GPNamedCurves and generates a pair on the returned parameters.
		return generateECKeyPair(GPNamedCurves.getGPECParameters(curveName));
	}
}
