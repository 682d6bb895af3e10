/*
 * Derives key material by repeated SHA-256 hashing, and converts between big integers and
 * big-endian octet strings for elliptic-curve points in the 0x04 uncompressed form. The encoders
 * turn each affine coordinate into bytes with FE2OS and prefix 0x04, and uncompressDecoding
 * reverses this with OS2FE. A hash failure stores its message in the shared static issueMsg and
 * makes genX9_63KDF return null. issueMsg is written only on failure and never reset, so it must
 * be read right after a null result.
 */
package com.com.forpro.guard.tools;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

/**
 *  implements some TR 03111-specific algorithms
 * 
 */
public class TR03111 {

	/** contains a problem which made some function return null, otherwise empty */
	public static String issueMsg = "";
	

	/**
	 *  performs the TR 03111 Key Derivation Function (KDF):
	 *  KDF(R,target key length to output in bits, shared info) := MSB{n}(Hash(n = 1; n++; n * 256 < target key length){R || KDFi || D })
	 *  R - shared secret
	 *  KDFi - counter, starting at 1
	 *  D - shared info
	 *  MSB - byte-oriented leftbound truncation
	 * @param sharedSecret
	 * @param targetKeyLength Target key length in bits; (by steps of 8 bits)
	 * @param sharedInfo
	 * @return derived key
	 */
	public static byte[] genX9_63KDF(byte sharedSecret[], int targetKeyLength, byte[] sharedInfo) {

		Crypto crypto = Crypto.getInstance();
		int keyBits = 32 * 8; // 32 bytes for a SHA-256
		// Number of SHA-256 blocks, rounded up: a 384-bit target gives (384 + 255) / 256 = 2.
		int numIterations = (targetKeyLength + keyBits - 1) / keyBits;
		int kdfi = 1;

		byte y[] = new byte[] {};
		// All blocks but the last are appended whole. Each one hashes secret, counter and shared
		// info in that order, with the counter starting at 1.
		for (int n = 0; n < numIterations - 1; n++) {

			byte x[] = BitArray.bitArr2ByteArr(BitArray.concate(
					BitArray.concate(BitArray.byteArr2BitArr(sharedSecret),
							BitArray.int2BitArr(kdfi)),
							BitArray.byteArr2BitArr(sharedInfo)));
			if (crypto.sha256(x) == null) {
				issueMsg = crypto.getIssueMsg();
				return null;
			}

			y = ByteArray.concat(y, crypto.sha256(x));

			kdfi++;
		}

		//TR03111: The string MSBi(L)(H(i)(R||KDFi||D)) is the individual 256-bit key.
		int n = targetKeyLength - (numIterations - 1) * keyBits; // number of bits to get for the remaining key

		// For 384 bits the loop emits one 32-byte block with counter 1. Then n = 384 - 256 = 128,
		// so 16 bytes of the counter-2 hash follow, 48 bytes in total. A multiple of 256 makes n =
		// 256 and keeps the whole last hash, and n / 8 drops any bits beyond a whole byte.
		if (n > 0) {
			// Hash once more and keep only the leftmost n bits

			byte x[] = BitArray
					.bitArr2ByteArr(BitArray.concate(BitArray.concate(
							BitArray.byteArr2BitArr(sharedSecret), BitArray.int2BitArr(kdfi)),
							BitArray.byteArr2BitArr(sharedInfo)));
			y = ByteArray.concat(y,
					ByteArray.copyOfRange(crypto.sha256(x), 0, n / 8));
		}

		return y;

	}
	
	public static byte[] uncompressedEncoding(org.bouncycastle.jce.interfaces.ECPublicKey publicKey) {

		org.bouncycastle.math.ec.ECPoint w = publicKey.getQ();
		
		// No field size is passed here, so each coordinate takes the minimal byte length of its
		// own value.
		byte[] xF = FE2OS(w.getAffineXCoord().toBigInteger());
		byte[] yF = FE2OS(w.getAffineYCoord().toBigInteger());

		
		return ByteArray.concat(ByteArray.concat((byte)0x04, xF), yF);
	}
	
	public static byte[] uncompressedEncoding(ECPublicKey publicKey) {

		ECPoint w = publicKey.getW();
		// Field size rounded up to bytes, e.g. 256 bits gives 32, so each coordinate is
		// left-padded to that width and the encoding is 1 + 32 + 32 = 65 bytes.
		int fieldLen = (publicKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
		
		byte[] xF = FE2OS(w.getAffineX(), fieldLen);
		byte[] yF = FE2OS(w.getAffineY(), fieldLen);
		
		return ByteArray.concat(ByteArray.concat((byte)0x04, xF), yF);
	}
	
	public static BigInteger[] uncompressDecoding(byte[] fe) {

		BigInteger[] result = new BigInteger[2];
		// Any first byte other than 0x04 returns null without touching issueMsg, and an empty
		// array throws on this index.
		if(fe[0] != 0x04) return null;

		// The rest is split evenly between X and Y: 65 bytes gives 32 each.
		int fieldLenInByte = (fe.length-1)/2;
		byte[] xF = ByteArray.copyOfRange(fe, 1, fieldLenInByte); 
		byte[] yF = ByteArray.copyOfRange(fe, 1+fieldLenInByte, fieldLenInByte); 

		result[0] = OS2FE(xF);
		result[1] = OS2FE(yF);
		
		return result;
	}
	
	public static byte[] FE2OS(BigInteger x) {
		// Minimal big-endian length, never below one byte: 0 gives {0x00} and 256 (bit length 9)
		// gives {0x01, 0x00}.
		return FE2OS(x, Math.max(1, (x.bitLength() + 7) / 8));
	}

	public static byte[] FE2OS(BigInteger x, int byteLen) {
		byte[] fe = new byte[byteLen];
		
		int power = byteLen - 1;
		
		BigInteger temp = x;
		// Peels off base-256 digits from the most significant one: for 258 in two bytes, 258 / 256
		// = 1 goes to fe[0] and the remainder 2 to fe[1].
		for(int i=0; i<byteLen; i++){
			BigInteger base = new BigInteger(String.valueOf(256));
			base = base.pow(power);
			
			BigInteger pr = temp.divide(base);
			BigInteger tempBase = base.multiply(pr);
			fe[i] = pr.byteValue();
			temp = temp.subtract(tempBase);
			
			power--;
		}
		
		return fe;
	}
	
	public static BigInteger OS2FE(byte[] xF){
		int byteLen = xF.length;
		BigInteger x = new BigInteger(String.valueOf(0));
		
		int power = byteLen - 1;
		// Reads the bytes as an unsigned big-endian number: {0x01, 0xFF} gives 256 + 255 = 511,
		// and an empty array gives 0.
		for(int i=0; i<byteLen; i++){
			BigInteger base = new BigInteger(String.valueOf(256));
			base = base.pow(power);

			int temp = byte2uint(xF[i]);
			
			x = x.add(base.multiply(new BigInteger(String.valueOf(temp))));
			power--;
		}
		
		return x;
	}
	
	private static int byte2uint(final byte by) {
		// Rebuilds the low eight bits from the two nibbles, so the byte 0xFF maps to 255 instead
		// of -1.
		return 0 + (((by & 0xf0) >> 4) << 4) + (by & 0x0f);
	} // end byte2uint
	
}
