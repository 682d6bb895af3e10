/*
 * Base for SCP03 command encryption and response decryption transformers. It holds an AES key, an
 * AES/CBC cipher, an AES/ECB cipher for the ICV, and a message counter for subclasses. The counter
 * lives in a replaceable MutableLong, so setCounterStorage can point several transformers at one
 * storage object, and every accessor is synchronized on the instance.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.mutable.MutableLong;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Objects;

import javax.crypto.Cipher;

/**
 * SCP '03 encryption/decryption data transformer, base class.
 */
public abstract class SCP03AbstractEncryptTransformer<D extends DataUnit> extends AbstractTransformer<D> {
	
	/** Calculating ICV cipher.<br>AES/ECB/NoPadding. */
	protected Cipher icvCipher;
	/** Encryption cipher.<br>AES/CBC/NoPadding. */
	protected Cipher encCipher;
	/** Encryption/decryption key. */
	protected Key key;
	/** Counter for message numbering. */
	protected MutableLong counter;
	
	/**
	 * Both cipher lookups happen before the key is set; a provider without these AES modes turns
	 * the checked exception into IllegalStateException. The counter starts at 0.
	 */
	public SCP03AbstractEncryptTransformer(final byte[] key) {
		try {
			encCipher = Cipher.getInstance("AES/CBC/NoPadding");
			icvCipher = Cipher.getInstance("AES/ECB/NoPadding");
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		setKey(key);
		setCounterStorage(new MutableLong(0L));
	}
	
	public synchronized byte[] getKey() {
		return key.getEncoded();
	}
	
	public synchronized void setKey(final byte[] key) {
		// A null key throws NullPointerException and leaves the previous key in place.
		this.key = new GPSecretKey(Objects.requireNonNull(key), "AES");
	}
	
	public synchronized long getCounter() {
		return counter.longValue();
	}
	
	public synchronized void setCounter(final long value) {
		// Writes into the current storage object, so every transformer sharing that storage sees
		// the new value.
		counter.setValue(value);
	}
	
	protected synchronized void setCounterStorage(final MutableLong storage) {
		// Swaps the storage reference itself, unlike setCounter, which only changes the value.
		this.counter = storage;
	}
	
	@Override
	public synchronized SCP03AbstractEncryptTransformer<D> clone() {
		// The copy gets its own Cipher instances because ciphers hold per-operation state, and it
		// gets a cloned key.
		try {
			@SuppressWarnings("unchecked")
			final SCP03AbstractEncryptTransformer<D> t = (SCP03AbstractEncryptTransformer<D>) super.clone();
			t.encCipher = Cipher.getInstance("AES/CBC/NoPadding");
			t.icvCipher = Cipher.getInstance("AES/ECB/NoPadding");
			t.key = ClassUtil.clone(key);
			return t;
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public synchronized String toString() {
		return super.toString() + '[' + "key=" + StringUtil.toHexString(getKey(), 2) + ",counter=" + counter.toLong() + ']';
	}
}
