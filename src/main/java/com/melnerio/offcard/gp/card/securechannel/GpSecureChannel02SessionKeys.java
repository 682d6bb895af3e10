/*
 * Holds the protocol-2 session keys and the DES operations that use them. generateSessionKeys
 * derives each session key by 3DES-CBC encrypting one 16-byte derivation block under a static key
 * from the derived key set; the block is built from two bytes of the card challenge.
 * GpSecureChannel02 then calls encryptCommandData and encryptIcv with the resulting keys.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

class GpSecureChannel02SessionKeys extends GpSecureChannelSessionKeys
{
	protected Bytes _sessionRMacKeyValue;
	/**
	 * Stays null when the derived key set has no data encryption key, and encryptData then throws
	 * InvalidDataException.
	 */
	protected Bytes _sessionDataEncKeyValue;

	public GpSecureChannel02SessionKeys(IGpSecureChannelKeySet keySet, Bytes secureChannelData)
	{
		super(keySet, secureChannelData);
	}

	@Override
	public Bytes calculateCommandMac(Bytes commandData, Bytes icv)
	{
		// retail MAC over the command data with the session c-mac key and the given ICV
		return Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding",
				_sessionCMacKeyValue,
				icv, commandData);
	}

	/**
	 * ISO9797-1 method 2 padding always adds 0x80 and then zeros up to an 8-byte boundary: 5 bytes
	 * become 8, and 8 bytes become 16.
	 */
	@Override
	public Bytes encryptCommandData(Bytes commandData)
	{
		// 3DES CBC encryption with session c-enc key
		return Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M2Padding", _sessionCEncKeyValue, null,
				commandData);
	}

	@Override
	public Bytes encryptData(Bytes data)
	{
		return encryptData(getDefaultDataEncryptionAlgorithm(), data);
	}

	@Override
	public Bytes encryptData(String algorithm, Bytes data)
	{
		if (_sessionDataEncKeyValue == null)
		{
			throw new InvalidDataException("secure channel data encryption key not available");
		}
		return Cryptography.getInstance().encipher(algorithm, _sessionDataEncKeyValue, null, data);
	}

	@Override
	public Bytes encryptIcv(Bytes plain)
	{
		// Single DES in CBC without padding, so the input must be whole 8-byte blocks; an 8-byte
		// MAC is one block. The key is the left 8 bytes of the C-MAC session key.
		return Cryptography.getInstance().encipher("DES/CBC/NoPadding", _sessionCMacKeyValue.getLeft(8), null,
				plain);
	}

	@Override
	protected void generateSessionKeys()
	{
		// derivation data: 01, key type, first two bytes of the card challenge, zero padded to 16 bytes
		Bytes derivationData = new Bytes(16);
		// Bytes 0, 2 and 3 stay the same for every key; the one buffer is reused, so byte 1 must
		// be set right before each encipher call.
		derivationData.set(0, 1);
		derivationData.set(2, _cardChallenge.get(0));
		derivationData.set(3, _cardChallenge.get(1));

		// session c-enc key
		derivationData.set(1, 0x82);
		_sessionCEncKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding",
				_derivedKeySet.getScEncKeyValue(), null, derivationData);

		// session c-mac key
		derivationData.set(1, 0x01);
		_sessionCMacKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding",
				_derivedKeySet.getScMacKeyValue(), null, derivationData);

		// session r-mac key
		derivationData.set(1, 0x02);
		// The R-MAC key comes from the same static MAC key as the C-MAC key; only byte 1 differs,
		// 0x02 against 0x01.
		_sessionRMacKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding",
				_derivedKeySet.getScMacKeyValue(), null, derivationData);

		if (_derivedKeySet.getDataEncKeyValue() != null)
		{
			// data encryption key
			derivationData.set(1, 0x81);
			_sessionDataEncKeyValue = Cryptography.getInstance().encipher("DESede/CBC/NoPadding",
					_derivedKeySet.getDataEncKeyValue(), null, derivationData);
		}
	}

	@Override
	protected String getDefaultDataEncryptionAlgorithm()
	{
		// ISO9797-1 method 1 pads with zero bytes only up to the next 8-byte boundary, so 16 bytes
		// of key data stay 16 bytes.
		return "DESede/ECB/ISO9797-1M1Padding";
	}

}
