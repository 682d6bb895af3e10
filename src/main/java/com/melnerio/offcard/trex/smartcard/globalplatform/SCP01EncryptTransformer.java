package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encryption command transformer used in GlobalPlatform's SCP01.
 * Instances of this class are thread-safe.
 */
public class SCP01EncryptTransformer
extends AbstractTransformer<APDUCommand>
implements EncryptTransformer
{
	/** Cipher stuff */
	protected Cipher cipher;

	/** The key used for encryption of command APDU data on secure channels */
	private Key key;


	/**
	 * Creates a new SCP01 Encrypt transformer instance.
	 * @param key the {@link #key}
	 */
	public SCP01EncryptTransformer(byte[] key)
	{
		try
		{
			// NoPadding is used because transform builds its own length-prefixed, 0x80-padded
			// blocks.
			this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		setKey(key);
	}


	// getters and setters
	// -------------------

	/**
	 * Returns the {@link #key}.
	 * @return {@inheritDoc}
	 */
	public synchronized byte[] getKey()
	{
		return key instanceof GPSecretKey ? ((GPSecretKey)key).getGPEncoded() : key.getEncoded();
	}

	/**
	 * Sets the {@link #key}.
	 * @param key {@inheritDoc}
	 */
	public synchronized void setKey(byte[] key)
	{
		if (key == null) throw new NullPointerException();
		this.key = new GPSecretKey(key, "DESede");
	}


	// other methods
	// -------------

	/**
	 * Applies the {@link #cipher} to the command APDU data (the trailing MAC stays unencrypted).
	 * Interindustry commands and commands without data are returned unchanged.
	 * @param commandAPDU {@inheritDoc}
	 * @throws IllegalStateException if the {@link APDUCommand#getDataFieldLength() command data field length is less than 8 bytes}
	 * or {@link APDUCommand#hasSecureMessaging no secure messaging is indicated}.
	 */
	public synchronized APDUCommand transform(APDUCommand commandAPDU)
	{
		final int dataLength = commandAPDU.getDataFieldLength();
		// Interindustry commands and commands without data pass through unchanged.
		if (commandAPDU.isInterindustry() || dataLength <= 0)
		{
			return commandAPDU;
		}

		try
		{
			// The last 8 data bytes must be the MAC appended by SCP01MACTransformer, and the CLA
			// must carry the secure messaging bit.
			if (dataLength < 8) throw new IllegalStateException(commandAPDU.toString() + " seems to have no MAC (data length " + dataLength + " < 8 bytes)");
			if (!commandAPDU.hasSecureMessaging()) throw new IllegalStateException(commandAPDU.toString() + " does not indicate secure messaging in CLA byte (bit 0x04 not set in " + commandAPDU.getCLA() + ')');
			// A data field of exactly 8 bytes holds only the MAC, so the command is returned
			// unchanged.
			if (dataLength > 8)
			{
				final byte[] oldData = commandAPDU.getDataField();

				// now data is 0x80 padded
				final byte[] paddedData = new byte[(dataLength / 8) * 8];

				// result of encryption
				final byte[] newData = new byte[paddedData.length + 8];

				// length of the plain data (without MAC)
				paddedData[0] = (byte)(dataLength - 8);

				// the plain data (without MAC) follows
				System.arraycopy(oldData, 0, paddedData, 1, dataLength - 8);

				// The 0x80 is skipped when the length byte and plain data fill the blocks exactly.
				// Example: 7 plain bytes give 8 padded bytes with no marker.
				if (paddedData.length > dataLength - 7)
				{
					paddedData[dataLength - 7] = (byte)0x80;
				}

				// encrypt the padded data
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[8]));

				int offset = 0;
				// With NoPadding, every update of one block returns exactly 8 ciphertext bytes,
				// and the last block goes through doFinal.
				for (; offset < paddedData.length - 8; offset += 8)
				{
					System.arraycopy(cipher.update(paddedData, offset, 8), 0, newData, offset, 8);
				}
				System.arraycopy(cipher.doFinal(paddedData, offset, 8), 0, newData, offset, 8);

				// copy the MAC to the last 8 bytes of the new data
				System.arraycopy(oldData, dataLength - 8, newData, paddedData.length, 8);

				// replace data
				commandAPDU = commandAPDU.clone().setDataField(newData);
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}

		return commandAPDU;
	}

	/**
	 * Also clones the {@link #cipher}.
	 * @throws IllegalStateException if cloning the cipher fails (which is a BUG, must not happen).
	 */
	@Override
	public synchronized SCP01EncryptTransformer clone()
	{
		try
		{
			SCP01EncryptTransformer clone = (SCP01EncryptTransformer)super.clone();
			// A fresh Cipher is created so the clone shares no cipher state with this instance.
			clone.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			clone.key = ClassUtil.clone(key);
			return clone;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return super.toString() + "[key=" + StringUtil.toHexString(getKey(), 2) + ']';
	}

}
