/*
 * Wraps a JDK RSA public key so that it serves both as an RSAPublicKey and as a GPKey.
 * getGPComponents reads the modulus and public exponent through the delegating getters. It packs
 * them into two GPKeyComponents flagged false, where the private key classes pass true.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class GPRSAPublicKey implements GPKey, RSAPublicKey
{
	private static final long serialVersionUID = 7134226404189795769L;
	private RSAPublicKey rsaKey;

	public GPRSAPublicKey(BigInteger modulus, BigInteger publicExponent)
	{
		RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
		try
		{
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// generatePublic builds the key from the spec values, and a provider or spec failure
			// is rethrown as an IllegalStateException.
			this.rsaKey = ((RSAPublicKey)keyFactory.generatePublic(keySpec));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public GPRSAPublicKey(RSAPublicKey rsaKey)
	{
		this.rsaKey = rsaKey;
	}

	@Override
	public GPKeyComponent[] getGPComponents()
	{
		// The modulus comes first under tag -95 and the exponent second under -96, so the tags
		// here fall where the private classes' tags rise.
		GPKeyComponent[] components = new GPKeyComponent[2];

		components[0] = new GPKeyComponent((byte) -95, ByteArrayUtils.encodeBigIntegerUnsigned(getModulus()), false);

		components[1] = new GPKeyComponent((byte) -96, ByteArrayUtils.encodeBigIntegerUnsigned(getPublicExponent()), false);

		return components;
	}

	@Override
	public byte[] getKeyCheckValue()
	{
		// Returns a new zero-length array on each call rather than null.
		return new byte[0];
	}

	@Override
	public String getAlgorithm()
	{
		return this.rsaKey.getAlgorithm();
	}

	@Override
	public String getFormat()
	{
		return this.rsaKey.getFormat();
	}

	@Override
	public byte[] getEncoded()
	{
		return this.rsaKey.getEncoded();
	}

	@Override
	public BigInteger getModulus()
	{
		return this.rsaKey.getModulus();
	}

	@Override
	public BigInteger getPublicExponent()
	{
		return this.rsaKey.getPublicExponent();
	}
}
