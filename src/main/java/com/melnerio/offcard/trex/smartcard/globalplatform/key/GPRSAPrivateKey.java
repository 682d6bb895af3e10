/*
 * Wraps a JDK RSA private key given as a modulus and private exponent, so that it can be used both
 * as an RSAPrivateKey and as a GPKey. The standard getters delegate to the wrapped key.
 * getGPComponents turns the modulus and exponent into two tagged GPKeyComponents, both flagged
 * true like the CRT key's components.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.RSAPrivateKeySpec;

public class GPRSAPrivateKey
  implements GPKey, RSAPrivateKey
{
	private static final long serialVersionUID = 7134226404189795769L;
	private RSAPrivateKey rsaKey;

	public GPRSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
	{
		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, privateExponent);
		try
		{
			// Any GeneralSecurityException from the provider lookup or the spec conversion becomes
			// an IllegalStateException.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			this.rsaKey = ((RSAPrivateKey)keyFactory.generatePrivate(keySpec));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public GPRSAPrivateKey(RSAPrivateKey rsaKey)
	{
		// There is no null check, so a null key fails only when a getter is first called.
		this.rsaKey = rsaKey;
	}

	@Override
	public GPKeyComponent[] getGPComponents()
	{
		// The modulus comes first under tag -94, then the private exponent under -93.
		GPKeyComponent[] components = new GPKeyComponent[2];

		components[0] = new GPKeyComponent((byte) -94, ByteArrayUtils.encodeBigIntegerUnsigned(getModulus()), true);

		components[1] = new GPKeyComponent((byte) -93, ByteArrayUtils.encodeBigIntegerUnsigned(getPrivateExponent()), true);

		return components;
	}

	@Override
	public byte[] getKeyCheckValue()
	{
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
	public BigInteger getPrivateExponent()
	{
		return this.rsaKey.getPrivateExponent();
	}
}
