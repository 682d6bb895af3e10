/*
 * Wraps a JDK RSA CRT private key so that it can be used both as a standard RSAPrivateCrtKey and
 * as a GPKey. Every standard getter delegates to the wrapped key. getGPComponents reads the five
 * CRT values through those getters and packs each one into a tagged GPKeyComponent. The wrapped
 * key is set once by a constructor and never replaced, so all components come from the same key.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform.key;

import com.melnerio.offcard.xtrex.util.ByteArrayUtils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;

public class GPRSAPrivateCRTKey
  implements GPKey, RSAPrivateCrtKey
{
	private static final long serialVersionUID = 7134226404189795769L;
	/**
	 * This is the only state, and every getter reads from it, so it must be non-null before any
	 * getter is called.
	 */
	private RSAPrivateCrtKey rsaKey;

	public GPRSAPrivateCRTKey(BigInteger modulus, BigInteger privateExponent)
	{
		RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, privateExponent);
		try
		{
			// Checked JCA failures, such as no RSA provider or a rejected spec, are rethrown
			// unchecked below, so callers have no checked exception to handle.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			this.rsaKey = ((RSAPrivateCrtKey)keyFactory.generatePrivate(keySpec));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public GPRSAPrivateCRTKey(RSAPrivateCrtKey rsaKey)
	{
		// The key is stored as given with no null check, so a null here shows up as a
		// NullPointerException at the first getter call.
		this.rsaKey = rsaKey;
	}

	@Override
	public GPKeyComponent[] getGPComponents()
	{
		// The order is fixed as P, Q, CRT coefficient, P exponent, Q exponent, and the tags rise
		// by one per slot from -92 to -88.
		GPKeyComponent[] components = new GPKeyComponent[5];

		components[0] = new GPKeyComponent((byte) -92, ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeP()), true);

		components[1] = new GPKeyComponent((byte) -91, ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeQ()), true);

		components[2] = new GPKeyComponent((byte) -90, ByteArrayUtils.encodeBigIntegerUnsigned(getCrtCoefficient()), true);

		components[3] = new GPKeyComponent((byte) -89, ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeExponentP()), true);

		components[4] = new GPKeyComponent((byte) -88, ByteArrayUtils.encodeBigIntegerUnsigned(getPrimeExponentQ()), true);

		return components;
	}

	@Override
	public byte[] getKeyCheckValue()
	{
		// Returns a zero-length array rather than null, so callers can read its length without a
		// null check.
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

	@Override
	public BigInteger getPublicExponent()
	{
		return this.rsaKey.getPublicExponent();
	}

	@Override
	public BigInteger getPrimeP()
	{
		return this.rsaKey.getPrimeP();
	}

	@Override
	public BigInteger getPrimeQ()
	{
		return this.rsaKey.getPrimeQ();
	}

	@Override
	public BigInteger getPrimeExponentP()
	{
		return this.rsaKey.getPrimeExponentP();
	}

	@Override
	public BigInteger getPrimeExponentQ()
	{
		return this.rsaKey.getPrimeExponentQ();
	}

	@Override
	public BigInteger getCrtCoefficient()
	{
		return this.rsaKey.getCrtCoefficient();
	}
}
