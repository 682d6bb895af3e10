package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.LogicalChannelTransformer;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Session data of a secure channel in SCP01 notation.
 * This class is thread-safe.
 */
public final class SCP01Context
implements SecureChannelContext
{
	/** The next instance number to use */
	private static int instanceCounter = 0;

	/** The number of this instance (for debugging purposes) */
	private int instanceNumber;

	/** The secure channel session this context is assigned to */
	private SecureChannelAPDUSession secureChannelSession;

	/** The MAC transformer for the current session */
	private SCP01MACTransformer macTransformer;

	/** The encryption (of the command APDU) transformer for the current session */
	private SCP01EncryptTransformer encTransformer;

	/** The card's data encryption key */
	private Key dekKey;

	/** The application specific automatic response handler for secure channel responses */
	private AutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> autoResponseHandler;

	/** Map of session information data (card challenge etc.) */
	private Map<SCSessionInfoType, byte[]> sessionInfo;


	/**
	 * Creates a new instance.
	 * @param macTransformer the {@link #macTransformer}
	 * @param encTransformer the {@link #encTransformer}
	 * @param dekKey the {@link #dekKey}
	 */
	public SCP01Context(SCP01MACTransformer macTransformer,
	                    SCP01EncryptTransformer encTransformer,
	                    byte[] dekKey)
	{
		if (macTransformer == null) throw new NullPointerException();
		if (encTransformer == null) throw new NullPointerException();
		// instanceCounter is static, so it is incremented under the class lock; the first instance
		// gets number 1.
		synchronized (getClass())
		{
			instanceNumber = ++instanceCounter;
		}
		this.secureChannelSession = null;
		this.macTransformer = macTransformer;
		this.encTransformer = encTransformer;
		// The DEK is stored as a DESede key; a null array fails here with a NullPointerException.
		setDEKKey(dekKey);
		this.autoResponseHandler = new SCP01AutoResponseHandler();
		this.sessionInfo = new EnumMap<SCSessionInfoType, byte[]>(SCSessionInfoType.class);
	}


	// getters and setters
	// -------------------

	/**
	 * Returns the {@link #macTransformer MAC transformer's key}.
	 * @return the session MAC key
	 */
	public synchronized byte[] getSessionMACKey()
	{
		return macTransformer.getKey();
	}

	/**
	 * Sets the {@link #macTransformer MAC transformer's key}.
	 * @param macKey the session MAC key
	 */
	public synchronized void setSessionMACKey(byte[] macKey)
	{
		macTransformer.setKey(macKey);
	}

	/**
	 * Returns the {@link #macTransformer MAC transformer's ICV}.
	 * @return the session MAC ICV
	 */
	public synchronized byte[] getSessionMACICV()
	{
		return macTransformer.getICV();
	}

	/**
	 * Sets the {@link #macTransformer MAC transformer's ICV}.
	 * @param icv the session MAC ICV
	 */
	public synchronized void setSessionMACICV(byte[] icv)
	{
		macTransformer.setICV(icv);
	}

	/**
	 * Returns the {@link #encTransformer encryption transformer's key}.
	 * @return the session encryption key
	 */
	public synchronized byte[] getSessionENCKey()
	{
		return encTransformer.getKey();
	}

	/**
	 * Sets the {@link #encTransformer encryption transformer's key}.
	 * @param encKey the session encryption key
	 */
	public synchronized void setSessionENCKey(byte[] encKey)
	{
		encTransformer.setKey(encKey);
	}

	/**
	 * Returns the {@link #dekKey data encryption key}.
	 * @return the encoded DEK key
	 */
	public synchronized byte[] getDEKKey()
	{
		// A GPSecretKey returns its own GP encoding; any other Key falls back to getEncoded().
		return dekKey instanceof GPSecretKey ? ((GPSecretKey)dekKey).getGPEncoded() : dekKey.getEncoded();
	}

	/**
	 * Sets the {@link #dekKey data encryption key}.
	 * @param dekKey the encoded DEK key (must be an array of 16 or 24 bytes)
	 */
	public synchronized void setDEKKey(byte[] dekKey)
	{
		if (dekKey == null) throw new NullPointerException();
		this.dekKey = new GPSecretKey(dekKey, "DESede");
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void setSession(SecureChannelAPDUSession secureChannelSession)
	{
		// A context can serve only one session. This check runs before the null check, so passing
		// null to a context that is already assigned throws IllegalStateException.
		if (this.secureChannelSession != null) throw new IllegalStateException("context already in use by " + this.secureChannelSession.toString());
		if (secureChannelSession == null) throw new NullPointerException();
		this.secureChannelSession = secureChannelSession;

		// replace transformers of session by instances of this context
		ArrayList<Transformer<APDUCommand>> replacedTransformers = new ArrayList<Transformer<APDUCommand>>();
		// Every transformer is removed and then re-added in the same order. Only the SCP01 MAC and
		// encryption transformers are swapped for this context's instances, so key and ICV changes
		// made through this context reach the session.
		for (Iterator<Transformer<APDUCommand>> it = secureChannelSession.commandTransformers(); it.hasNext(); )
		{
			Transformer<APDUCommand> trans = it.next();
			secureChannelSession.removeCommandTransformer(trans);
			if (trans instanceof SCP01MACTransformer)
			{
				replacedTransformers.add(macTransformer);
			}
			else if (trans instanceof SCP01EncryptTransformer)
			{
				replacedTransformers.add(encTransformer);
			}
			else
			{
				replacedTransformers.add(trans);
			}
		}
		for (Iterator<Transformer<APDUCommand>> it = replacedTransformers.iterator(); it.hasNext(); )
		{
			secureChannelSession.addCommandTransformer(it.next());
		}
	}


	// other methods
	// -------------

	public byte getID()
	{
		return 1;
	}

	/**
	 * {@inheritDoc}
	 * @throws IllegalStateException if this context is {@link #setSession assigned to a secure channel session} corrupted
	 * (if auto-responders or command transformers are registered without their partners)
	 */
	public synchronized SecurityLevel getSecurityLevel()
	{
		// The level is read from which of the three parts the session holds. A session must have
		// been assigned with setSession first; otherwise this dereferences null.
		final boolean hasMACTransformer = secureChannelSession.getCommandTransformer(SCP01MACTransformer.class) != null;
		final boolean hasEncTransformer = secureChannelSession.getCommandTransformer(SCP01EncryptTransformer.class) != null;
		final boolean hasAutoResponseHandler = secureChannelSession.getAutoResponseHandler(SCP01AutoResponseHandler.class) != null;

		SecurityLevel level;
		// Only four combinations are valid. Encryption without MAC, or a MAC without the
		// auto-response handler, ends in the exception below.
		if (hasAutoResponseHandler && hasMACTransformer && hasEncTransformer)
		{
			level = SecurityLevel.ENCRYPTED;
		}
		else if (hasAutoResponseHandler && hasMACTransformer && !hasEncTransformer)
		{
			level = SecurityLevel.SIGNED;
		}
		else if (hasAutoResponseHandler && !hasMACTransformer && !hasEncTransformer)
		{
			level = SecurityLevel.AUTHENTICATED;
		}
		else if (!hasAutoResponseHandler && !hasMACTransformer && !hasEncTransformer)
		{
			level = SecurityLevel.NO_SECURITY;
		}
		else
		{
			// BUG
			throw new IllegalStateException("current security level not detectable, " + secureChannelSession.toString() + " seems to be corrupt");
		}

		return level;
	}

	/**
	 * {@inheritDoc}
	 * @throws IllegalStateException if the security level is unknown.
	 */
	public synchronized void setSecurityLevel(SecurityLevel level)
	{
		// All SCP01 parts are removed first, so the same method can both raise and lower the
		// level, and repeated calls never add duplicates.
		secureChannelSession.removeCommandTransformers(SCP01MACTransformer.class);
		secureChannelSession.removeCommandTransformers(SCP01EncryptTransformer.class);
		secureChannelSession.removeAutoResponseHandlers(SCP01AutoResponseHandler.class);

		switch (level)
		{
			case NO_SECURITY:
			{
				break;
			}

			case AUTHENTICATED:
			{
				secureChannelSession.addAutoResponseHandler(autoResponseHandler);
				break;
			}

			case SIGNED:
			{
				// The MAC transformer is inserted ahead of the logical channel transformer.
				secureChannelSession.insertCommandTransformerBefore(macTransformer, LogicalChannelTransformer.class);
				secureChannelSession.addAutoResponseHandler(autoResponseHandler);
				break;
			}

			case ENCRYPTED:
			{
				secureChannelSession.insertCommandTransformerBefore(macTransformer, LogicalChannelTransformer.class);
				// Encryption is placed after the MAC transformer because SCP01EncryptTransformer
				// expects the 8-byte MAC as the last bytes of the data field and leaves it
				// unencrypted.
				secureChannelSession.insertCommandTransformerAfter(encTransformer, SCP01MACTransformer.class);
				secureChannelSession.addAutoResponseHandler(autoResponseHandler);
				break;
			}

			default:
			{
				throw new IllegalStateException("failed to establish secure channel (unknown security level: " + level + ')');
			}
		}
	}

	/**
	 * Encrypts sensitive data of an APDU command before secure transmission (e.g. secret or private key material).
	 * @param data the unencrypted sensitive data
	 * @param offset offset of the first byte to encrypt
	 * @param length number of bytes to encrypt (rounded up to a multiple of 8)
	 * @return a byte array stuffed with the encrypted data starting at index 0
	 * @throws IllegalStateException if encryption failed (which must not happen in a correct system)
	 */
	public synchronized byte[] encryptSensitiveData(byte[] data, int offset, int length)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, dekKey);
			// The length is rounded up to a multiple of 8 because NoPadding accepts only whole
			// blocks; for example, length 13 becomes 16. If offset + 16 runs past the end of data,
			// copyOfRange fills the rest with zero bytes.
			return cipher.doFinal(Arrays.copyOfRange(data, offset, offset + ((length + 7) & 0xfffffff8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 * The clone is not assigned to a secure channel session.
	 */
	@Override
	public synchronized SCP01Context clone()
	throws CloneNotSupportedException
	{
		// The clone gets its own instance number and no session. Transformers, key and handler are
		// cloned. The new EnumMap shares the stored byte arrays with the original map.
		SCP01Context clone = (SCP01Context)super.clone();
		synchronized (getClass())
		{
			clone.instanceNumber = ++instanceCounter;
		}
		clone.secureChannelSession = null;
		clone.macTransformer = macTransformer.clone();
		clone.encTransformer = encTransformer.clone();
		clone.dekKey = ClassUtil.clone(dekKey);
		clone.autoResponseHandler = autoResponseHandler.clone();
		clone.sessionInfo = new EnumMap<SCSessionInfoType, byte[]>(sessionInfo);
		return clone;
	}

	/**
	 * {@inheritDoc}
	 * @return {@inheritDoc}, or {@code null} if the information type is not set (supported)
	 */
	public ByteSequence getSessionInformation(SCSessionInfoType infoType)
	{
		byte[] info = sessionInfo.get(infoType);
		// Returns null for a type that was never set or was removed.
		return info != null ? new Bytes(info) : null;
	}

	/**
	 * Sets certain session information data (like card challenge).
	 * @param infoType the information type (not {@code null})
	 * @param info the data to store, {@code null} deletes an entry
	 */
	void setSessionInformation(SCSessionInfoType infoType, byte... info)
	{
		// A null array removes the entry. Otherwise a copy is stored, so later changes to the
		// caller's array have no effect. A single byte argument arrives as a one-byte array.
		if (info == null)
		{
			sessionInfo.remove(infoType);
		}
		else
		{
			sessionInfo.put(infoType, Arrays.copyOf(info, info.length));
		}
	}

	@Override
	public String toString()
	{
		// Only the instance number is printed, not any key.
		return "SCP01Context#" + instanceNumber;
	}

}
