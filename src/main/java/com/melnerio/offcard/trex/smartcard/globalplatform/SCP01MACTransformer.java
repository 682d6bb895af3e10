package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * MAC command transformer used in GlobalPlatform's SCP01.
 * Instances of this class are thread-safe.
 */
public class SCP01MACTransformer
extends AbstractTransformer<APDUCommand>
implements MACTransformer
{
	/** Cipher stuff */
	protected Cipher cipher;

	/** The MAC key for all outgoing commands */
	private Key key;

	/** The initial chaining value (the MAC of the previous command, 8 bytes) */
	private byte[] icv;


	/**
	 * Creates a new SCP01 MAC transformer instance.
	 * @param key the {@link #key}
	 */
	public SCP01MACTransformer(byte[] key)
	{
		try
		{
			this.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		setKey(key);
		// The ICV starts as 8 zero bytes until the first MAC replaces it.
		setICV(new byte[8]);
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

	/**
	 * Returns the {@link #icv}.
	 * @return the icv at the time of the call
	 */
	public synchronized byte[] getICV()
	{
		// A copy is returned so callers cannot change the chaining state.
		return Arrays.copyOf(this.icv, this.icv.length);
	}

	/**
	 * Sets the {@link #icv}.
	 * @param initialChainingValue the new icv, must consist of 8 bytes
	 * @throws IllegalArgumentException if the {@code initialChainingValue} does not consist of 8 bytes
	 */
	public synchronized void setICV(byte[] initialChainingValue)
	{
		// Only 8-byte values are accepted; a null array throws NullPointerException here.
		if (initialChainingValue.length != 8) throw new IllegalArgumentException("illegal ICV length: " + initialChainingValue.length + " (must be 8)");
		this.icv = Arrays.copyOf(initialChainingValue, initialChainingValue.length);
	}


	// other methods
	// -------------

	/**
	 * Calculates a MAC for the command data according to the rules for GlobalPlatform's secure channel protocol.
	 * The {@link #icv} is used as initial chaining value and is replaced by the calculated MAC.
	 * Interindustry commands are returned unchanged.
	 * @param commandAPDU {@inheritDoc}
	 * @return {@inheritDoc}
	 * @throws IllegalStateException if calculation of the MAC fails (should <i>not</i> happen)
	 */
	public synchronized APDUCommand transform(APDUCommand commandAPDU)
	{
		// no MAC for interindustry commands
		if (commandAPDU.isInterindustry())
		{
			return commandAPDU;
		}

		try
		{
			byte[] unencryptedDataFields = commandAPDU.getDataField();
			final int unencryptedDataFieldsLength = unencryptedDataFields.length;
			// header (CLA, INS, P1, P2, Lc), data and 0x80 padding up to a multiple of 8 bytes
			byte[] finalData = new byte[unencryptedDataFieldsLength + 5 + ((8 - ((unencryptedDataFieldsLength + 6) % 8)) % 8) + 1];
			final int finalDataLength = finalData.length;

			// calculation of the MAC with set security level indicator in CLA field
			finalData[0] = commandAPDU.getCLAWithLcAndSM(0, true);
			finalData[1] = commandAPDU.getINS();
			finalData[2] = commandAPDU.getP1();
			finalData[3] = commandAPDU.getP2();

			// data length is added by length of the MAC
			finalData[4] = (byte)(unencryptedDataFieldsLength + 8);
			System.arraycopy(unencryptedDataFields, 0, finalData, 5, unencryptedDataFieldsLength);

			// padding starts with 0x80
			finalData[unencryptedDataFieldsLength + 5] = (byte)0x80;

			// calculate the MAC, which also becomes the ICV of the next command
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(icv));

			int offset = 0;
			// Outputs of the intermediate blocks are discarded; only the last ciphertext block is
			// the MAC. The final length is always a multiple of 8, so doFinal gets exactly 8
			// bytes.
			for (; offset < finalDataLength - 8; offset += 8)
			{
				cipher.update(finalData, offset, 8);
			}
			icv = cipher.doFinal(finalData, offset, finalDataLength - offset);

			// add the MAC block at the end, data length was already correctly set
			return commandAPDU.clone().setCLA(commandAPDU.getCLAWithSM(true)).appendData(icv);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Also clones the internal cipher.
	 * @throws IllegalStateException if cloning the internal cipher fails (which is a rare BUG that must not happen)
	 */
	@Override
	public synchronized SCP01MACTransformer clone()
	{
		try
		{
			SCP01MACTransformer clone = (SCP01MACTransformer)super.clone();
			clone.cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			clone.key = ClassUtil.clone(key);
			// The ICV is copied, so the clone and the original chain independently.
			clone.icv = Arrays.copyOf(icv, icv.length);
			return clone;
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized String toString()
	{
		return super.toString() + "[key=" + StringUtil.toHexString(getKey(), 2) + ",icv=" + StringUtil.toHexString(icv, 2) + ']';
	}

}
