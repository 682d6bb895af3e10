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
import com.melnerio.offcard.xtrex.util.mutable.MutableLong;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents the SCP03 context performing command and
 * response transformations.
 */
public final class SCP03Context implements SecureChannelContextX {

  /** increasing instance counter to ensure a unique toString representation */
  private static int instanceCounter = 0;

  /** unique instance number */
  private int instanceNumber;

  /** the secure channel session this context is associated with */
  private SecureChannelAPDUSession secureChannelSession;

  /** command MAC transformer used by this context */
  private SCP03MACTransformer macTransformer;

  /** command encryption transformer used by this context */
  private SCP03EncryptTransformer encTransformer;

  /**
   * The DEK key, which is unchanged through key set replacements in contract to
   * the S-ENC key och S-MAC/S-RMAC.
   */
  private Key dekKey;

  /** response MAC transformer used by this context */
  private SCP03MACResponseTransformer macRespTransformer;

  /** response encryption transformer used by this context */
  private SCP03EncryptResponseTransformer encRespTransformer;

  /** auto response handler used by this context */
  private AutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> autoResponseHandler;

  /** the MAC chaining value, will be shared with the transformers */
  private byte[] macChainingValue;

  /** the command counter, will be shared with the transformers */
  private MutableLong commandCounter;

  /**
   * The available information about the secure channel session of this context.
   * They are available only after executing an INITIALIZE UPDATE / EXT AUTH.
   */
  private Map<SCSessionInfoType, byte[]> sessionInfo;

  /**
   * Constructs a new {@code SCP03Context}.
   * 
   * @param macTransformer
   *          the {@code SCP03MACTransformer} instance to be used by this
   *          context
   * @param encTransformer
   *          the {@code SCP03EncryptTransformer} instance to be used by this
   *          context
   * @param dekKey
   *          The DEK key, which is unchanged through key set replacements in
   *          contract to the S-ENC key och S-MAC/S-RMAC.
   * @throws NullPointerException
   *           if any of the arguments is {@code null}
   */
  @Deprecated
  public SCP03Context(SCP03MACTransformer macTransformer,
      SCP03EncryptTransformer encTransformer, byte[] dekKey) {
    // This constructor leaves the response transformers, the MAC chaining value and the command
    // counter unset; only the five-argument constructor creates and shares them.
    Objects.requireNonNull(macTransformer, "macTransformer must not be null");
    Objects.requireNonNull(encTransformer, "encTransformer must not be null");

    // generate unique instance number for toString representation
    synchronized (this.getClass()) {
      // The class lock guards the static counter, which clone() also increments, so every instance
      // gets a distinct number.
      instanceNumber = ++instanceCounter;
    }

    secureChannelSession = null;
    this.macTransformer = macTransformer;
    this.encTransformer = encTransformer;
    // setDEKKey rejects a null key with NullPointerException and stores the bytes as an AES key.
    this.setDEKKey(dekKey);

    autoResponseHandler = new SCP03AutoResponseHandler();

    sessionInfo = new EnumMap<SCSessionInfoType, byte[]>(
        SCSessionInfoType.class);
  }

  /**
   * Constructs a new SCP03 secure channel context.
   * 
   * @param macTransformer
   *          the command MAC transformer to be used by this context
   * @param encTransformer
   *          the command encryption transformer to be used by this context
   * @param dekKey
   *          the DEK key
   * @param macRespTransformer
   *          the response MAC transformer to be used by this context
   * @param encRespTransformer
   *          the response encryption transformer to be used by this context
   * @throws NullPointerException
   *           if any of the arguments is {@code null}
   */
  public SCP03Context(SCP03MACTransformer macTransformer,
      SCP03EncryptTransformer encTransformer, byte[] dekKey,
      SCP03MACResponseTransformer macRespTransformer,
      SCP03EncryptResponseTransformer encRespTransformer) {
    Objects.requireNonNull(macTransformer, "macTransformer must not be null");
    Objects.requireNonNull(encTransformer, "encTransformer must not be null");
    Objects.requireNonNull(macRespTransformer,
        "macRespTransformer must not be null");
    Objects.requireNonNull(encRespTransformer,
        "encRespTransformer must not be null");

    // generate unique instance number for toString representation
    synchronized (this.getClass()) {
      instanceNumber = ++instanceCounter;
    }

    secureChannelSession = null;
    this.macTransformer = macTransformer;
    this.encTransformer = encTransformer;
    // this.dekKey is set here
    this.setDEKKey(dekKey);
    this.macRespTransformer = macRespTransformer;
    this.encRespTransformer = encRespTransformer;

    autoResponseHandler = new SCP03AutoResponseHandler();

    sessionInfo = new EnumMap<SCSessionInfoType, byte[]>(
        SCSessionInfoType.class);

    // One AES block, 16 zero bytes, until the first command MAC replaces it.
    macChainingValue = new byte[16];
    commandCounter = new MutableLong(0);
    // share the MAC chaining value and the command counter between all
    // transformers of this context
    this.macTransformer.setMacChainingValueStorageArray(macChainingValue);
    this.encTransformer.setCounterStorage(commandCounter);
    this.macRespTransformer.setMacChainingValueStorageArray(macChainingValue);
    this.encRespTransformer.setCounterStorage(commandCounter);
  }

  public synchronized byte[] getSessionMACKey() {
    return macTransformer.getKey();
  }

  public synchronized void setSessionMACKey(byte[] key) {
    macTransformer.setKey(key);
  }

  public synchronized byte[] getSessionMACchainingValue() {
    // Returns a copy so callers cannot change the live chaining state.
    return Arrays.copyOf(macChainingValue, macChainingValue.length);
  }

  public synchronized void setSessionMACchainingValue(byte[] macChainValue) {
    // Copies into the existing array instead of replacing it, so the transformers keep the shared
    // reference. Exactly 16 bytes are read: a shorter array throws IndexOutOfBoundsException and
    // extra bytes are ignored.
    System.arraycopy(macChainValue, 0, macChainingValue, 0,
        macChainingValue.length);
  }

  public synchronized byte[] getSessionENCKey() {
    return encTransformer.getKey();
  }

  public synchronized void setSessionENCKey(byte[] key) {
    encTransformer.setKey(key);
  }

  public synchronized long getSessionENCCounter() {
    return encTransformer.getCounter();
  }

  public synchronized void setSessionENCCounter(long value) {
    encTransformer.setCounter(value);
  }

  /**
   * This method gets the DEK key, which is unchanged through key set
   * replacements in contract to the S-ENC key och S-MAC/S-RMAC.
   * 
   * @return the DEK key
   */
  public synchronized byte[] getDEKKey() {
    // SecretKeySpec returns a fresh copy of the key bytes on each call.
    return dekKey.getEncoded();
  }

  /**
   * This method sets the DEK key, which is unchanged through key set
   * replacements in contract to the S-ENC key och S-MAC/S-RMAC.
   * 
   * @param key
   *          the DEK key to be set.
   */
  public synchronized void setDEKKey(byte[] key) {
    Objects.requireNonNull(key, "key must not be null");
    // SecretKeySpec copies the bytes and throws IllegalArgumentException for an empty array.
    dekKey = new SecretKeySpec(key, "AES");
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void setSession(SecureChannelAPDUSession session) {
    // A context binds to one session for its lifetime; a second call throws even with the same
    // session.
    if (secureChannelSession != null) {
      throw new IllegalStateException("context already in use by "
          + secureChannelSession.toString());
    }

    secureChannelSession = Objects.requireNonNull(session,
        "session must not be null");

    // replace any MAC and/or ENC transformer by the ones of this context
    // (to store the session keys within this context only)
    List<Transformer<APDUCommand>> deferredTransformers = new ArrayList<Transformer<APDUCommand>>();
    // Every command transformer is removed and re-added in its original order. SCP03 MAC and
    // encryption transformers are swapped for this context's instances, so they keep their
    // positions.
    for (Iterator<Transformer<APDUCommand>> iter = secureChannelSession
        .commandTransformers(); iter.hasNext();) {
      Transformer<APDUCommand> transformer = iter.next();
      secureChannelSession.removeCommandTransformer(transformer);

      if (transformer instanceof SCP03MACTransformer) {
        deferredTransformers.add(macTransformer);
      } else if (transformer instanceof SCP03EncryptTransformer) {
        deferredTransformers.add(encTransformer);
      } else {
        deferredTransformers.add(transformer);
      }
    }
    for (Transformer<APDUCommand> transformer : deferredTransformers) {
      secureChannelSession.addCommandTransformer(transformer);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public byte getID() {
    // Secure channel protocol identifier 03.
    return 0x03;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized SecurityLevel getSecurityLevel() {
    // The level is read back from the handlers installed in the session, so setSession must have
    // been called first.
    boolean cmdMAC = secureChannelSession
        .getCommandTransformer(SCP03MACTransformer.class) != null;
    boolean cmdENC = secureChannelSession
        .getCommandTransformer(SCP03EncryptTransformer.class) != null;

    // rspMAC reflects the auto response handler, while autoRspMAC and autoRspENC reflect the
    // response transformers.
    boolean rspMAC = secureChannelSession
        .getAutoResponseHandler(SCP03AutoResponseHandler.class) != null;

    boolean autoRspMAC = secureChannelSession
        .getResponseTransformer(SCP03MACResponseTransformer.class) != null;
    boolean autoRspENC = secureChannelSession
        .getResponseTransformer(SCP03EncryptResponseTransformer.class) != null;

    // Only the seven combinations below are valid; any other mix throws.
    if (rspMAC && cmdMAC && cmdENC && autoRspMAC && autoRspENC) {
      return SecurityLevel.FULLY_ENCRYPTED;
    } else if (rspMAC && cmdMAC && cmdENC && autoRspMAC && !autoRspENC) {
      return SecurityLevel.ENCRYPTED_RESPONSE_SIGNED;
    } else if (rspMAC && cmdMAC && !cmdENC && autoRspMAC && !autoRspENC) {
      return SecurityLevel.FULLY_SIGNED;
    } else if (rspMAC && cmdMAC && cmdENC && !autoRspMAC && !autoRspENC) {
      return SecurityLevel.ENCRYPTED;
    } else if (rspMAC && cmdMAC && !cmdENC && !autoRspMAC && !autoRspENC) {
      return SecurityLevel.SIGNED;
    } else if (rspMAC && !cmdMAC && !cmdENC && !autoRspMAC && !autoRspENC) {
      return SecurityLevel.AUTHENTICATED;
    } else if (!rspMAC && !cmdMAC && !cmdENC && !autoRspMAC && !autoRspENC) {
      return SecurityLevel.NO_SECURITY;
    } else {
      throw new IllegalStateException(
          "current security level not detectable, "
              + secureChannelSession.toString() + " seems to be corrupt");
    }
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings({
      "incomplete-switch" })
  @Override
  public synchronized void setSecurityLevel(SecurityLevel securityLevel) {
    // clean up
    secureChannelSession.removeCommandTransformers(SCP03MACTransformer.class);
    // Removing every SCP03 handler first lets this method be called repeatedly and lets a level be
    // lowered.
    secureChannelSession
        .removeCommandTransformers(SCP03EncryptTransformer.class);
    secureChannelSession
        .removeResponseTransformers(SCP03MACResponseTransformer.class);
    secureChannelSession
        .removeResponseTransformers(SCP03EncryptResponseTransformer.class);
    secureChannelSession
        .removeAutoResponseHandlers(SCP03AutoResponseHandler.class);

    // setup according to given security level
    switch (securityLevel) {
    case NO_SECURITY:
      break;
    case AUTHENTICATED:
      secureChannelSession.insertAutoResponseHandlerBefore(autoResponseHandler,
          null);
      break;
    case SIGNED:
      secureChannelSession.insertCommandTransformerAfter(macTransformer,
          LogicalChannelTransformer.class);
      secureChannelSession.insertAutoResponseHandlerBefore(autoResponseHandler,
          null);
      break;
    case ENCRYPTED:
      // Encryption is inserted first and the MAC after it, so the command data is encrypted before
      // the MAC is computed over the ciphertext.
      secureChannelSession.insertCommandTransformerAfter(encTransformer,
          LogicalChannelTransformer.class);
      secureChannelSession.insertCommandTransformerAfter(macTransformer,
          SCP03EncryptTransformer.class);
      secureChannelSession.insertAutoResponseHandlerBefore(autoResponseHandler,
          null);
      break;
    case FULLY_SIGNED:
      secureChannelSession.insertCommandTransformerAfter(macTransformer,
          LogicalChannelTransformer.class);

      secureChannelSession.addResponseTransformer(macRespTransformer);

      secureChannelSession.insertAutoResponseHandlerBefore(autoResponseHandler,
          null);
      break;
    case ENCRYPTED_RESPONSE_SIGNED:
      secureChannelSession.insertCommandTransformerAfter(encTransformer,
          LogicalChannelTransformer.class);
      secureChannelSession.insertCommandTransformerAfter(macTransformer,
          SCP03EncryptTransformer.class);

      secureChannelSession.addResponseTransformer(macRespTransformer);

      secureChannelSession.insertAutoResponseHandlerBefore(autoResponseHandler,
          null);
      break;
    case FULLY_ENCRYPTED:
      secureChannelSession.insertCommandTransformerAfter(encTransformer,
          LogicalChannelTransformer.class);
      secureChannelSession.insertCommandTransformerAfter(macTransformer,
          SCP03EncryptTransformer.class);

      secureChannelSession.addResponseTransformer(macRespTransformer);
      // The response MAC is checked first and the data field is decrypted afterwards.
      secureChannelSession.insertResponseTransformerAfter(encRespTransformer,
          SCP03MACResponseTransformer.class);

      secureChannelSession.insertAutoResponseHandlerBefore(autoResponseHandler,
          null);
      break;
    default:
      // Reached only for a constant not listed above; a null level throws NullPointerException at
      // the switch.
      throw new IllegalStateException(
          "failed to establish secure channel (unknown security level: "
              + securityLevel + ')');
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized byte[] encryptSensitiveData(byte[] buffer, int start,
      int length) {
    try {
      // The DEK is used in CBC mode with a zero IV and no padding.
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, this.dekKey,
          new IvParameterSpec(new byte[16]));

      // Rounds length up to a whole AES block, for example 17 to 32, 16 to 16 and 0 to 0. Bytes
      // past start + length are encrypted as found, and positions past the end of buffer are
      // filled with zeros by copyOfRange.
      int dataLength = (length + 15) & ~15;
      return cipher.doFinal(Arrays.copyOfRange(buffer, start,
          start + dataLength));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized SCP03Context clone() throws CloneNotSupportedException {
    // The copy gets fresh transformers and a new number. macChainingValue, commandCounter and
    // sessionInfo are copied and the copy's transformers share the copied storage.
    SCP03Context copy = (SCP03Context) super.clone();
    synchronized (this.getClass()) {
      // update instance number
      copy.instanceNumber = ++instanceCounter;
    }
    // remove secure channel session
    copy.secureChannelSession = null;
    // clone all transformers
    copy.macTransformer = macTransformer.clone();
    copy.encTransformer = encTransformer.clone();
    copy.dekKey = ClassUtil.clone(dekKey);
    copy.macRespTransformer = macRespTransformer.clone();
    copy.encRespTransformer = encRespTransformer.clone();
    copy.autoResponseHandler = autoResponseHandler.clone();
    copy.sessionInfo = new EnumMap<SCSessionInfoType, byte[]>(sessionInfo);
    copy.macChainingValue = Arrays.copyOf(macChainingValue,
        macChainingValue.length);
    copy.commandCounter = new MutableLong(encTransformer.getCounter());
    copy.macTransformer.setMacChainingValueStorageArray(copy.macChainingValue);
    copy.encTransformer.setCounterStorage(copy.commandCounter);
    copy.macRespTransformer
        .setMacChainingValueStorageArray(copy.macChainingValue);
    copy.encRespTransformer.setCounterStorage(copy.commandCounter);

    return copy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ByteSequence getSessionInformation(SCSessionInfoType smSpec) {
    byte[] value = sessionInfo.get(smSpec);
    // Returns null for a type that was never set.
    return value != null ? new Bytes(value) : null;
  }

  /**
   * A null value removes the entry; a non-null value is copied, so later changes to the caller's
   * array are not seen. An empty argument list stores an empty array.
   */
  void setSessionInformation(SCSessionInfoType smSpec, byte... value) {
    if (value == null) {
      sessionInfo.remove(smSpec);
    } else {
      sessionInfo.put(smSpec, Arrays.copyOf(value, value.length));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean requiresExplicitKeyPlainLength() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    // The instance number also shows up in the in-use message thrown by setSession.
    return "SCP03Context#" + instanceNumber;
  }
}
