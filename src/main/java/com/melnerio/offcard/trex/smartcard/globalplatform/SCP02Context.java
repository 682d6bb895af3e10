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
 * SCP02 secure channel context implementation.
 * <p>
 * This implementation maintains key material for all security levels defined by
 * SCP02 ({@link SecurityLevel#NO_SECURITY}, {@link SecurityLevel#AUTHENTICATED},
 * {@link SecurityLevel#SIGNED} and {@link SecurityLevel#ENCRYPTED}).
 */
public final class SCP02Context implements SecureChannelContext {

	/**
	 * Shared by all instances and only changed under the class lock. The number serves only to
	 * tell contexts apart in toString.
	 */
	private static int instanceCounter = 0;

	private int instanceNumber;
	private SecureChannelAPDUSession secureChannelSession;
	private SCP02MACTransformer macTransformer;
	private SCP02EncryptTransformer encTransformer;
	private Key dekKey;
	private AutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> autoResponseHandler;
	private Map<SCSessionInfoType, byte[]> sessionInfo;
	
	/**
	 * Constructs an new SCP02 context.
	 * A new context instance is not assigned to any secure channel session by default.
	 * 
	 * @param macTransformer the attached MAC transformer
	 * @param encTransformer the attached ENC transformer
	 * @param dek the DEK key data
	 * @throws NullPointerException if {@code macTransformer}, {@code encTransformer} or {@code dek} is {@code null}
	 */
	public SCP02Context(SCP02MACTransformer macTransformer, SCP02EncryptTransformer encTransformer, byte[] dek) {
		if(macTransformer == null) {
			throw new NullPointerException("macTransformer must not be null");
		}
		if(encTransformer == null) {
			throw new NullPointerException("encTransformer must not be null");
		}
		// The class is final, so this is the same lock that clone uses for the counter.
		synchronized(getClass()) {
			instanceNumber = ++instanceCounter;
		}
		this.secureChannelSession = null;
		this.macTransformer = macTransformer;
		this.encTransformer = encTransformer;
		// A null dek fails here with a NullPointerException, as documented.
		setSessionDEKKey(dek);
		// initialize SCP02 response handler
		this.autoResponseHandler = new SCP02AutoResponseHandler();
		// initialize session info map
		this.sessionInfo = new EnumMap<>(SCSessionInfoType.class);
	}

	/**
	 * Gets a copy of the MAC session key used in the secure channel.
	 * 
	 * @return the current MAC key
	 */
	public synchronized byte[] getSessionMACKey() {
		return macTransformer.getKey();
	}

	/**
	 * Sets the MAC session key as a copy of the specified data.
	 * 
	 * @param key the new MAC key data
	 * @throws IllegalArgumentException if the key data length is not supported (see {@link SCP02MACTransformer#setKey(byte[])})
	 */
	public synchronized void setSessionMACKey(byte[] key) {
		macTransformer.setKey(key);
	}

	/**
	 * Gets a copy of the MAC session icv used in the secure channel.
	 * 
	 * @return the current MAC ICV
	 */
	public synchronized byte[] getSessionMACICV() {
		return macTransformer.getICV();
	}

	/**
	 * Sets the MAC session icv as a copy of the specified data.
	 * 
	 * @param icv the new MAC icv data
	 * @throws NullPointerException if {@code icv} is {@code null}
	 * @throws IllegalArgumentException if {@code icv.length != 8} (see {@link SCP02MACTransformer#setICV(byte[])})
	 */
	public synchronized void setSessionMACICV(byte[] icv) {
		macTransformer.setICV(icv);
	}

	/**
	 * Gets a copy of the ENC session key used in the secure channel.
	 * 
	 * @return the current ENC key
	 */
	public synchronized byte[] getSessionENCKey() {
		return encTransformer.getKey();
	}

	/**
	 * Sets the ENC session key as a copy of the specified data.
	 * 
	 * @param key the new ENC key data
	 * @throws NullPointerException if {@code key} is {@code null}
	 */
	public synchronized void setSessionENCKey(byte[] key) {
		encTransformer.setKey(key);
	}

	/**
	 * Gets a copy of the DEK session key used in the secure channel.
	 * 
	 * @return the current DEK key
	 */
	public synchronized byte[] getSessionDEKKey() {
		return (dekKey instanceof GPSecretKey) ? ((GPSecretKey) dekKey).getGPEncoded() : dekKey.getEncoded();
	}

	/**
	 * Sets the DEK session key as a copy of the specified data.
	 * 
	 * @param key the new DEK key data
	 * @throws NullPointerException if {@code key} is {@code null}
	 */
	public synchronized void setSessionDEKKey(byte[] key) {
		if(key == null) {
			throw new NullPointerException("key is null"); //$NON-NLS-1$
		}
		dekKey = new GPSecretKey(key, "DESede"); //$NON-NLS-1$
	}

	@Override
	public synchronized void setSession(SecureChannelAPDUSession session) {
		// A context binds to one session only and is never released. A clone gives an unbound
		// copy.
		if(secureChannelSession != null) {
			throw new IllegalStateException("context already in use by " + secureChannelSession.toString());
		}
		if(session == null) {
			throw new NullPointerException("session must not be null");
		}

		secureChannelSession = session;
		
		// replace any instances of SCP02MACTransformer and SCP02EncryptTransformer in the given session
		// with the transformers of this context
		ArrayList<Transformer> scTransformers = new ArrayList<>();
		// Every transformer is taken out and re-added in its old order. Only foreign SCP02
		// instances are swapped for this context's own, so the chain order is kept.
		Iterator<? extends Transformer> iter = session.commandTransformers();
		while(iter.hasNext()) {
			Transformer transformer = iter.next();
			session.removeCommandTransformer(transformer);
			if(transformer instanceof SCP02MACTransformer) {
				scTransformers.add(macTransformer);
				continue;
			}
			if(transformer instanceof SCP02EncryptTransformer) {
				scTransformers.add(encTransformer);
				continue;
			}
			scTransformers.add(transformer);
		}
		for(Transformer t : scTransformers) {
			session.addCommandTransformer(t);
		}
	}

	@Override
	public byte getID() {
		return (byte)2;
	}

	@Override
	public synchronized SecurityLevel getSecurityLevel() {
		// Requires setSession first. Valid states: handler only is AUTHENTICATED, handler with MAC
		// is SIGNED, handler with MAC and ENC is ENCRYPTED, nothing is NO_SECURITY.
		boolean appliesMACTransformer = secureChannelSession.getCommandTransformer(SCP02MACTransformer.class) != null;
		boolean appliesENCTransformer = secureChannelSession.getCommandTransformer(SCP02EncryptTransformer.class) != null;
		boolean appliesSCP02AutoResponseHandler = secureChannelSession.getAutoResponseHandler(SCP02AutoResponseHandler.class) != null;
		SecurityLevel currentLevel;
		if(appliesSCP02AutoResponseHandler && (appliesMACTransformer && appliesENCTransformer)) {
			currentLevel = SecurityLevel.ENCRYPTED;
		}
		else if(appliesSCP02AutoResponseHandler && (appliesMACTransformer && !appliesENCTransformer)) {
			currentLevel = SecurityLevel.SIGNED;
		}
		else if(appliesSCP02AutoResponseHandler && (!appliesMACTransformer && !appliesENCTransformer)) {
			currentLevel = SecurityLevel.AUTHENTICATED;
		}
		else {
			// Any other mix, such as ENC without MAC or transformers without the handler, is
			// reported as corrupt rather than guessed.
			if(appliesSCP02AutoResponseHandler || appliesMACTransformer || appliesENCTransformer) {
				throw new IllegalStateException("current security level not detectable, " + secureChannelSession.toString() + " seems to be corrupt");
			}
			currentLevel = SecurityLevel.NO_SECURITY;
		}
		return currentLevel;
	}

	@Override
	public synchronized void setSecurityLevel(SecurityLevel securityLevel) {
		// Everything SCP02 is removed first, so a level change replaces the old setup instead of
		// stacking on it.
		secureChannelSession.removeCommandTransformers(SCP02MACTransformer.class);
		secureChannelSession.removeCommandTransformers(SCP02EncryptTransformer.class);
		secureChannelSession.removeAutoResponseHandlers(SCP02AutoResponseHandler.class);
		
		switch(securityLevel) {
		case NO_SECURITY:
			break;
		case AUTHENTICATED:
			secureChannelSession.addAutoResponseHandler(autoResponseHandler);
			break;
		case SIGNED: {
			// The MAC transformer must sit ahead of the logical channel transformer in the chain.
			secureChannelSession.insertCommandTransformerBefore(macTransformer, LogicalChannelTransformer.class);
			secureChannelSession.addAutoResponseHandler(autoResponseHandler);
			break;
		}
		case ENCRYPTED: {
			secureChannelSession.insertCommandTransformerBefore(macTransformer, LogicalChannelTransformer.class);
			// ENC goes after MAC because the encrypt step treats the last 8 data bytes as the MAC
			// and leaves them in clear.
			secureChannelSession.insertCommandTransformerAfter(encTransformer, SCP02MACTransformer.class);
			secureChannelSession.addAutoResponseHandler(autoResponseHandler);
			break;
		}
		default:
			throw new IllegalStateException("failed to establish secure channel (unknown security level: " + securityLevel + ')');
		}
	}
	
	@Override
	public synchronized byte[] encryptSensitiveData(byte[] data, int offset, int length) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding"); //$NON-NLS-1$
			cipher.init(Cipher.ENCRYPT_MODE, dekKey);
			// Rounds up to the 8-byte DES block, as NoPadding requires: 13 gives 16, and 16 stays
			// 16.
			int clearLen = (length + 7) & ~7;
			// The rounded range reads past offset + length. Past the array end, copyOfRange fills
			// with zero bytes.
			byte[] clear = Arrays.copyOfRange(data, offset, offset + clearLen);
			return cipher.doFinal(clear);
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public synchronized SCP02Context clone() throws CloneNotSupportedException {
		SCP02Context copy = (SCP02Context)super.clone();
		synchronized(getClass()) {
			copy.instanceNumber = ++instanceCounter;
		}
		// A copy is unbound and gets its own transformers, key and handler, so the two contexts
		// share no cipher or chaining state.
		copy.secureChannelSession = null;
		copy.macTransformer = macTransformer.clone();
		copy.encTransformer = encTransformer.clone();
		copy.dekKey = ClassUtil.clone(dekKey);
		copy.autoResponseHandler = autoResponseHandler.clone();
		copy.sessionInfo = new EnumMap<>(sessionInfo);
		return copy;
	}
	
	@Override
	public ByteSequence getSessionInformation(SCSessionInfoType sessionInfoType) {
		// Returns null when nothing is stored for the type.
		byte[] data = sessionInfo.get(sessionInfoType);
		return (data != null) ? new Bytes(data) : null;
	}

	/**
	 * Sets the session information for this secure channel context.
	 *
	 * @param sessionInfoType the type of session information to set, not {@code null}
	 * @param sessionInfo the session information to set, pass {@code null} when no data is available for this
	 *                    session information type
	 */
	void setSessionInformation(SCSessionInfoType sessionInfoType, byte... sessionInfo) {
		// Null clears the entry. Otherwise a copy is stored, so later changes to the caller's
		// array do not leak in.
		if(sessionInfo == null) {
			this.sessionInfo.remove(sessionInfoType);
		}
		else {
			this.sessionInfo.put(sessionInfoType, Arrays.copyOf(sessionInfo, sessionInfo.length));
		}
	}

	@Override
	public String toString() {
		return "SCP02Context#" + instanceNumber; //$NON-NLS-1$
	}
}
