package com.melnerio.offcard.xtrex.util;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides convenience functions for commonly used cryptographic
 * primitives.
 */
public final class CryptoUtils {

	/**
	 * Private constructor.
	 */
	private CryptoUtils() {
	}

	/**
	 * Create RSA MAC.
	 * 
	 * @param message
	 *            input message to be signed
	 * @param key
	 *            secret key used for signing
	 * @return byte[] signature
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public static byte[] rsaMAC(byte[] message, RSAPrivateKey key) throws InvalidKeyException, NoSuchAlgorithmException,
			SignatureException {
		Signature sig = Signature.getInstance("SHA1WithRSA");
		sig.initSign(key);
		sig.update(message);
		return sig.sign();
	}

	/**
	 * Verify RSA MAC.
	 * 
	 * @param message
	 * @param signature
	 * @param key
	 * @return boolean - true if signature is correct, false otherwise
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public static boolean verifyRsaMAC(byte[] message, byte[] signature, RSAPublicKey key) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		Signature sig = Signature.getInstance("SHA1WithRSA");
		sig.initVerify(key);
		sig.update(message);
		return sig.verify(signature);
	}

	/**
	 * Signs input using the RSA algorithm (RSA - Variant 2).
	 * 
	 * @param message
	 *            to be signed with variant 2 RSA
	 * @param key
	 *            used for signing
	 * @return signature of input
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] rsaVariant2MAC(byte[] message, RSAPrivateKey key) throws InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final byte[] m = sha256(message);
		final int hlen = m.length;
		final int slen = hlen;
		// This is the modulus length in bytes, rounded down, so a 2048-bit modulus gives an EM of
		// 256 bytes.
		final int emLen = key.getModulus().bitLength() / 8;

		// add 8-byte zero padding before hashed message
		final byte[] m1 = new byte[8 + hlen + slen];
		System.arraycopy(m, 0, m1, 8, hlen);

		// add random salt after hashed message
		final SecureRandom rand = new SecureRandom();
		final byte[] salt = new byte[slen];
		rand.nextBytes(salt);
		System.arraycopy(salt, 0, m1, 8 + hlen, slen);

		// m2 is SHA-256 over the 72 bytes of 8 zeros, the message hash and the salt.
		final byte[] m2 = sha256(m1);

		// create PS || 0x01 || salt
		final byte[] dm = new byte[emLen - hlen - 1];
		// For emLen 256, DB is 223 bytes: bytes 0..189 zero, 0x01 at 190, and the 32-byte salt at
		// 191..222.
		dm[emLen - hlen - slen - 2] = 0x01;
		System.arraycopy(salt, 0, dm, emLen - hlen - slen - 1, slen);

		// mask DB with dbMask = MGF(m2)
		final byte[] dbMask = mgf1WithSHA256(m2, emLen - hlen - 1);
		for (int i = 0; i < dbMask.length; i++) {
			dm[i] ^= dbMask[i];
		}
		// Clearing the top bit keeps EM numerically below the modulus for the raw RSA operation.
		dm[0] &= 0x7f;

		// create EM as maskedDB || H(m2) || BC
		final byte[] em = Arrays.copyOf(dm, dm.length + hlen + 1);
		// EM is maskedDB (emLen - 33 bytes), then m2 (32 bytes), then 0xbc, which is exactly emLen
		// bytes.
		System.arraycopy(m2, 0, em, em.length - hlen - 1, m2.length);
		em[em.length - 1] = (byte) 0xbc;

		// sign EM, which is \sigma'
		final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/NoPadding");
		// Decrypt mode with the private key is the raw private-key operation, and NoPadding passes
		// EM through unchanged.
		rsaCipher.init(Cipher.DECRYPT_MODE, key);
		final byte[] s = rsaCipher.doFinal(em);
		// \sigma
		return s;
	}

	/**
	 * Computes EcDSA signature over message bytes and returns it as the
	 * concatenation of R and S.
	 * 
	 * @param message
	 * @param key
	 * @return R || S
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public static byte[] ecDSAMAC(byte[] message, ECPrivateKey key) throws InvalidKeyException,
			NoSuchAlgorithmException, SignatureException {
		final Signature sig = Signature.getInstance(getECDSAAlgoForKey(key));
		sig.initSign(key);
		sig.update(message);
		final byte[] sigBytes = sig.sign();

		// decode DER signature into R and S
		final TLV s = new TLV(sigBytes);
		final TLV r = s.findNext(2, null);
		final TLV sp = s.findNext(2, r);
		// DER INTEGER values are signed and may carry a leading zero byte, which is stripped
		// below.
		final BigInteger ri = new BigInteger(r.getValue());
		final BigInteger spi = new BigInteger(sp.getValue());

		final byte[] rarr = ByteArrayUtils.encodeBigIntegerUnsigned(ri);
		final byte[] sparr = ByteArrayUtils.encodeBigIntegerUnsigned(spi);
		// in a signature, both R and S must have the same length
		final byte[] rout = (rarr.length < sparr.length) ? ByteArrayUtils.resizeAndPadLeft(rarr, sparr.length) : rarr;
		final byte[] spout = (sparr.length < rout.length) ? ByteArrayUtils.resizeAndPadLeft(sparr, rout.length) : sparr;
		return new Bytes(rout).append(spout).toByteArray();
	}

	/**
	 * Verifies EcDSA signature.
	 * 
	 * @param message
	 * @param signatureTLV
	 * @param pubKey
	 * @return true of verification was successful, false otherwise
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 */
	public static boolean verifyEcDSAMAC(byte[] message, byte[] signatureTLV, ECPublicKey pubKey)
			throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
		final Bytes resp = new Bytes(signatureTLV);

		// R is read as unsigned from the first half of the raw R || S input.
		final BigInteger r = new BigInteger(1, resp.extractRange(0, signatureTLV.length / 2).toByteArray());
		final BigInteger s = new BigInteger(1, resp.toByteArray());
		// Tag 48 is SEQUENCE and tag 2 is INTEGER. Signature only accepts DER, and toByteArray
		// adds the sign byte DER needs when the top bit is set.
		final TLV fullSig = new TLV(48, new ByteSequence[] { new TLV(2, r.toByteArray()),
				new TLV(2, s.toByteArray()) });
		final Signature sig = Signature.getInstance(getECDSAAlgoForKey(pubKey));
		sig.initVerify(pubKey);
		sig.update(message);
		return sig.verify(fullSig.toByteArray());
	}

	/**
	 * Verifies RSA-Variant 2 signature.
	 * 
	 * @param message
	 * @param signature
	 * @param pubKey
	 * @return true if verification was successful, false otherwise
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	public static boolean verifyRsaVariant2MAC(byte[] message, byte[] signature, RSAPublicKey pubKey)
			throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		// A signature must be exactly the modulus length in bytes, and anything else is rejected
		// before any RSA work.
		if ((pubKey.getModulus().bitLength() / 8) != signature.length) {
			return false;
		}
		final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/NoPadding");
		// Encrypt mode with the public key is the raw public-key operation that recovers EM.
		rsaCipher.init(Cipher.ENCRYPT_MODE, pubKey);
		byte[] emPrime;
		try {
			emPrime = rsaCipher.doFinal(signature);
		} catch (final Exception e) {
			// Any exception from the RSA operation counts as an invalid signature.
			return false;
		}

		// step 3
		final byte[] m = sha256(message);
		final int hlen = m.length;
		final int slen = hlen;
		// step 4
		// assert enc[enc.length-1] = 0xbc
		if (emPrime[emPrime.length - 1] != (byte) 0xbc) {
			return false;
		}
		// step 5
		// assert leftmost bit in enc(0) is 0
		if ((emPrime[0] & (~0x7f)) != 0x00) {
			return false;
		}
		// step 6
		final byte[] maskedDB = Arrays.copyOfRange(emPrime, emPrime.length - hlen - 1, emPrime.length - 1);
		// This unmasks DB in place over the first emLen - 33 bytes, leaving the hash and 0xbc
		// untouched.
		final byte[] dbMask = mgf1WithSHA256(maskedDB, emPrime.length - hlen - 1);
		for (int i = 0; i < dbMask.length; i++) {
			emPrime[i] ^= dbMask[i];
		}
		// step 7
		emPrime[0] &= 0x7f;
		// step 8
		for (int i = 0; i < (emPrime.length - hlen - slen - 2); i++) {
			if (emPrime[i] != 0) {
				return false;
			}
		}
		if (emPrime[emPrime.length - hlen - slen - 2] != 0x01) {
			return false;
		}
		// step 9
		final byte[] salt = Arrays.copyOfRange(emPrime, emPrime.length - 1 - slen - hlen, emPrime.length - hlen - 1);
		// step 10
		final Bytes m1 = new Bytes(new byte[8]);
		m1.append(m);
		m1.append(salt);
		// step 11
		final byte[] h = sha256(m1.toByteArray());
		// final step
		return Arrays.equals(h, maskedDB);
	}

	/**
	 * Generates a MGF with SHA256 according to PKCS 1 v 2.1 Appendix B.2.1.
	 * 
	 * @param seed
	 * @param maskLen
	 * @return
	 */
	public static byte[] mgf1WithSHA256(byte[] seed, int maskLen) {
		final Bytes result = new Bytes();
		final Bytes c = new Bytes();
		// maskLen / 32 + 1 blocks always cover maskLen, sometimes with a block to spare: 223 takes
		// 7 blocks (224 bytes) and 64 takes 3. The excess is cut off below.
		for (int i = 0; i < (maskLen / 32) + 1; i++) {
			c.append(seed);
			c.appendInt(i);
			result.append(sha256(c.toByteArray()));
			// Each round hashes seed || counter afresh, so the buffer is reset.
			c.clear();
		}
		return result.getRange(0, maskLen).toByteArray();
	}

	/**
	 * Create DES MAC using triple DES with a two-key triple DES key.
	 * 
	 * @param data
	 *            input data
	 * @param key
	 *            three key triple DES secret value
	 * @return result
	 */
	public static byte[] desMAC(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// initial IV is zero
		return desMAC(data, key, new byte[8]);
	}

	/**
	 * Create DES MAC using triple DES with a two-key triple DES key and specified
	 * IV.
	 * 
	 * @param data
	 *            input data
	 * @param key
	 *            two-key triple DES secret value
	 * @param iv
	 *            initial value
	 * @return result
	 */
	public static byte[] desMAC(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// Bytes 0-7 and 8-15 are the first two DES keys. A separate third key from bytes 16-23 is
		// used only when the key is longer than 16 bytes.
		final GPSecretKey k1 = new GPSecretKey(key, 0, 8, "DES");
		final GPSecretKey k2 = new GPSecretKey(key, 8, 8, "DES");
		// if triple-DES key is 2-key triple DES, the first key is also the
		// third key
		final GPSecretKey k3 = (key.length > 16) ? new GPSecretKey(key, 16, 8, "DES") : k1;

		// Method 2 always appends 0x80, so even empty data yields one full block.
		final byte[] paddedData = iso9797m2Pad(data, 8);

		final Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(iv));

		int i = 0;
		final byte[] C;
		// Single DES in CBC mode runs over all blocks but the last. The outputs are ignored
		// because only the final chained block is needed.
		for (i = 0; i < paddedData.length - 8; i += 8) {
			des.update(paddedData, i, 8);
		}
		C = des.doFinal(paddedData, i, 8);

		// The same iv is applied again to these single-block steps: B = D_k2(C) XOR iv and A =
		// E_k3(B XOR iv). With the zero default IV these reduce to plain DES.
		des.init(Cipher.DECRYPT_MODE, k2, new IvParameterSpec(iv));
		final byte[] B = des.doFinal(C);

		des.init(Cipher.ENCRYPT_MODE, k3, new IvParameterSpec(iv));
		final byte[] A = des.doFinal(B);

		return A;
	}

	/**
	 * Create Retail DES MAC which consists only of the last blocks. The first
	 * encryption is DES followed by a Triple DES encryption.
	 * 
	 * @param data
	 *            input data
	 * @param key
	 *            three key triple DES secret value
	 * @return result
	 */
	public static byte[] desRetailMAC(byte[] data, byte[] key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// initial IV is zero
		return desRetailMAC(data, key, new byte[8]);
	}

	/**
	 * Create Retail DES MAC which consists only of the last blocks. The first
	 * encryption is DES followed by a Triple DES encryption.
	 * 
	 * @param data
	 *            input data
	 * @param key
	 *            three key triple DES secret value
	 * @param iv
	 *            initial value
	 * @return result
	 */
	public static byte[] desRetailMAC(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		final GPSecretKey k1 = new GPSecretKey(key, 0, 8, "DES");
		final GPSecretKey k2 = new GPSecretKey(key, 8, 8, "DES");
		// if triple-DES key is 2-key triple DES, the first key is also the
		// third key
		final GPSecretKey k3 = (key.length > 16) ? new GPSecretKey(key, 16, 8, "DES") : k1;

		// Method 1 only zero-pads, so empty data stays empty and leaves no final block. At least
		// one byte of data is required.
		final byte[] paddedData = iso9797m1Pad(data, 8);

		final Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(iv));

		int i = 0;
		final byte[] C;
		for (i = 0; i < paddedData.length - 8; i += 8) {
			des.update(paddedData, i, 8);
		}
		C = des.doFinal(paddedData, i, 8);

		// These are the same single-block steps as in desMAC, reusing iv.
		des.init(Cipher.DECRYPT_MODE, k2, new IvParameterSpec(iv));
		final byte[] B = des.doFinal(C);

		des.init(Cipher.ENCRYPT_MODE, k3, new IvParameterSpec(iv));
		final byte[] A = des.doFinal(B);

		return A;
	}

	/**
	 * Create MAC using a three key triple DES encryption with using a zero-padded
	 * data array.
	 * 
	 * @param data
	 *            data to create a MAC for
	 * @param key
	 *            triple DES key
	 * @return resulting MAC
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] desEDEMAC(byte[] data, byte[] key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		// initial IV is zero
		return desEDEMAC(data, key, new byte[8]);
	}

	/**
	 * Create MAC using a three key triple DES encryption with using a zero-padded
	 * data array.
	 * 
	 * @param data
	 *            data to create a MAC for
	 * @param key
	 *            triple DES key
	 * @param iv
	 *            initial value
	 * @return resulting MAC
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static byte[] desEDEMAC(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		final int remain = data.length % 8;
		// Data is zero-padded to a multiple of 8, so 13 bytes get 3 zeros and 16 get none. Empty
		// data leaves no last 8 bytes to return.
		final int fill = (8 - remain) % 8;
		final byte[] paddedData = Arrays.copyOf(data, data.length + fill);

		final Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
		final GPSecretKey tdes = new GPSecretKey(key, "DESede");
		des.init(Cipher.ENCRYPT_MODE, tdes, new IvParameterSpec(iv));
		final byte[] encData = des.doFinal(paddedData);
		// Only the last CBC block is returned as the MAC.
		return Arrays.copyOfRange(encData, encData.length - 8, encData.length);
	}

	/**
	 * Create AES-CMAC according to NIST SP 800-38B.
	 * 
	 * @param data
	 * @param key
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws ShortBufferException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public static byte[] aesMAC(byte[] data, byte[] key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, ShortBufferException {
		// This is Rb for a 128-bit block, which xor right-aligns onto the last byte of the subkey.
		final byte[] rb = { (byte) 0x87 };
		// IV is 16 zero bytes for every CMAC
		final byte[] iv = new byte[16];
		final Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
		final SecretKeySpec sks = new SecretKeySpec(key, "AES");
		aes.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));

		// L is AES of 16 zero bytes, since one CBC block with a zero IV equals ECB.
		final byte[] L = aes.doFinal(iv);
		byte[] k1 = ByteArrayUtils.shiftLeft(L);
		// The reduction by Rb applies only when the bit shifted out was set, which doubles L in
		// GF(2^128). k2 is derived from k1 the same way.
		if ((L[0] & 0x80) != 0) {
			k1 = ByteArrayUtils.xor(k1, rb);
		}
		byte[] k2 = ByteArrayUtils.shiftLeft(k1);
		if ((k1[0] & 0x80) != 0) {
			k2 = ByteArrayUtils.xor(k2, rb);
		}
		return aesMAC(data, aes, sks, k1, k2);
	}

	/**
	 * Internal convenience method.
	 * 
	 * @param data
	 * @param aes
	 * @param sks
	 * @param k1
	 * @param k2
	 * @return
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws ShortBufferException
	 */
	public static byte[] aesMAC(byte[] data, Cipher aes, Key sks, byte[] k1, byte[] k2)
			throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException, ShortBufferException {
		// This array is the zero IV at init and then the output buffer for each block. After
		// doFinal it holds the last CBC block, which is the tag.
		final byte[] iv = new byte[16];
		final byte[] keyData;
		// An empty or partial last block is padded with method 2 and uses k2, while a full last
		// block uses k1. Because xor right-aligns, the subkey touches only the last 16 bytes: 40
		// bytes pad to 48 and k2 meets bytes 32..47.
		if (data.length == 0 || ((data.length % 16) != 0)) {
			keyData = ByteArrayUtils.xor(iso9797m2Pad(data, 16), k2);
		} else {
			keyData = ByteArrayUtils.xor(data, k1);
		}

		// The passed cipher is re-initialised on each call and must be AES/CBC/NoPadding for the
		// 16-byte stepping below.
		aes.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));

		int i = 0;

		for (i = 0; i < keyData.length - 16; i += 16) {
			aes.update(keyData, i, 16, iv);
		}
		aes.doFinal(keyData, i, 16, iv);

		return iv;
	}

	/**
	 * Create SHA1 hash from input data.
	 *
	 * @param data
	 *            input data to compute hash on
	 * @return 20 byte hash value
	 */
	public static byte[] sha1(byte[] data) {
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			return sha1.digest(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e); // shouldn't happen as we are fixed to SHA-1
		}
	}

	/**
	 * Create SHA256 hash from input data.
	 *
	 * @param data
	 *            input data to compute hash on
	 * @return 32 byte hash value
	 */
	public static byte[] sha256(byte[] data) {
		try {
			final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			return sha256.digest(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e); // shouldn't happen as we are fixed to SHA-256
		}
	}

	/**
	 * Create SHA384 hash from input data.
	 *
	 * @param data
	 *            input data to compute hash on
	 * @return 48 byte hash value
	 */
	public static byte[] sha384(byte[] data) {
		try {
			final MessageDigest sha384 = MessageDigest.getInstance("SHA-384");
			return sha384.digest(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e); // shouldn't happen as we are fixed to SHA-384
		}
	}

	/**
	 * Create SHA512 hash from input data.
	 *
	 * @param data
	 *            input data to compute hash on
	 * @return 64 byte hash value
	 */
	public static byte[] sha512(byte[] data) {
		try {
			final MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
			return sha512.digest(data);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e); // shouldn't happen as we are fixed to SHA-512
		}
	}

	/**
	 * Create 16 byte MDC-2 hash from input data using DES.
	 * 
	 * @param data
	 *            input data to compute hash on
	 * @return 16 byte hash value
	 */
	public static byte[] mdc2des(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");

		byte[] h1 = new byte[] { 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52 };
		byte[] h2 = new byte[] { 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25 };

		// Zero padding leaves empty data empty, so the loop never runs and the starting values are
		// returned unchanged.
		final byte[] pdata = iso9797m1Pad(data, 8);

		for (int i = 0; i < pdata.length; i += 8) {
			// Bits 0x60 of the first key byte are forced to 10 for h1 and 01 for h2, so the two
			// keys differ for every block.
			h1[0] &= ~0x60;
			h1[0] |= 0x40;
			h2[0] &= ~0x60;
			h2[0] |= 0x20;

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h1, "DES"));
			// Each state is used as the key, giving x = block XOR E_h(block).
			final byte[] x1 = ByteArrayUtils.xor(Arrays.copyOfRange(pdata, i, i + 8), cipher.doFinal(pdata, i, 8));

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h2, "DES"));
			final byte[] x2 = ByteArrayUtils.xor(Arrays.copyOfRange(pdata, i, i + 8), cipher.doFinal(pdata, i, 8));

			// The halves are swapped: h1 takes the left of x1 and the right of x2, and h2 takes
			// the reverse.
			System.arraycopy(x1, 0, h1, 0, 4);
			System.arraycopy(x2, 4, h1, 4, 4);
			System.arraycopy(x2, 0, h2, 0, 4);
			System.arraycopy(x1, 4, h2, 4, 4);
		}
		final byte[] result = Arrays.copyOf(h1, 8 + 8);
		System.arraycopy(h2, 0, result, 8, 8);
		return result;
	}

	/**
	 * Create 32 byte MDC-2 hash from input data using AES.
	 * 
	 * @param data
	 *            input data to compute hash on
	 * @return 32 byte hash value
	 */
	public static byte[] mdc2aes(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");

		byte[] h1 = new byte[] { 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52, 0x52,
				0x52, 0x52 };
		byte[] h2 = new byte[] { 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25, 0x25,
				0x25, 0x25 };

		final byte[] pdata = iso9797m1Pad(data, 16);

		for (int i = 0; i < pdata.length; i += 16) {
			// The top bit of the first byte is cleared for h1 and set for h2, so the two AES keys
			// always differ.
			h1[0] &= ~0x80;
			h2[0] |= 0x80;

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h1, "AES"));
			final byte[] x1 = ByteArrayUtils.xor(Arrays.copyOfRange(pdata, i, i + 16), cipher.doFinal(pdata, i, 16));

			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(h2, "AES"));
			final byte[] x2 = ByteArrayUtils.xor(Arrays.copyOfRange(pdata, i, i + 16), cipher.doFinal(pdata, i, 16));

			// The 8-byte halves are swapped as in mdc2des.
			System.arraycopy(x1, 0, h1, 0, 8);
			System.arraycopy(x2, 8, h1, 8, 8);
			System.arraycopy(x2, 0, h2, 0, 8);
			System.arraycopy(x1, 8, h2, 8, 8);
		}
		final byte[] result = Arrays.copyOf(h1, 16 + 16);
		System.arraycopy(h2, 0, result, 16, 16);
		return result;
	}

	/**
	 * Apply ISO 9797 padding method 1 to input data.
	 * 
	 * @param data
	 *            to apply padding to
	 * @param cipherBlocksize
	 * @return padded data
	 */
	public static byte[] iso9797m1Pad(byte[] data, int cipherBlocksize) {
		// add minimal zero padding to end of data, so it's a multiple of the
		// block size; if data is already a multiple of the block size, this
		// will effectively become no-op
		return Arrays.copyOf(data, ((data.length + (cipherBlocksize - 1)) / cipherBlocksize) * cipherBlocksize);
	}

	/**
	 * Apply ISO 9797-1 padding method 2 to input data.
	 * 
	 * @param data
	 *            to apply padding to
	 * @param cipherBlocksize
	 * @return padded data
	 */
	public static byte[] iso9797m2Pad(byte[] data, int cipherBlocksize) {
		// Room for the mandatory 0x80 is counted first. At block size 16, 15 bytes become 16, 16
		// bytes become 32, and empty data becomes one block starting with 0x80.
		final int remain = (data.length + 1) % cipherBlocksize;
		final int fill = (cipherBlocksize - remain) % cipherBlocksize;

		final byte[] paddedData = Arrays.copyOf(data, data.length + fill + 1);
		paddedData[data.length] = (byte) 0x80;

		return paddedData;
	}

	/**
	 * Gets appropriate signing algorithm according to key length.
	 * 
	 * @param key
	 * @return
	 */
	private static String getECDSAAlgoForKey(ECKey key) {
		final int keyLengthInBits = key.getParams().getCurve().getField().getFieldSize();
		// The field size picks the hash: 256-bit curves get SHA-256, 384-bit curves SHA-384, and
		// 521-bit curves SHA-512.
		if (keyLengthInBits <= 383) {
			return "SHA256WithECDSA";
		} else if (keyLengthInBits <= 511) {
			return "SHA384WithECDSA";
		} else {
			return "SHA512WithECDSA";
		}
	}
}
