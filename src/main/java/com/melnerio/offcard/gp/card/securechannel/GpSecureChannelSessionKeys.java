/*
 * Parses an extended INITIALIZE UPDATE response, derives the card's static keys, has a subclass
 * generate session keys and checks the card cryptogram before computing the host cryptogram. The
 * public constructor runs the whole sequence. Each verification attempt derives the key set,
 * stores the derived set and calls generateSessionKeys, which must fill _sessionCEncKeyValue. The
 * host cryptogram then uses the session encryption key left by the attempt that matched.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

abstract class GpSecureChannelSessionKeys
{
  protected Bytes _cardChallenge;

  protected Bytes _cardCryptogram;

  protected IGpSecureChannelKeySet _derivedKeySet;

  protected Bytes _hostChallenge;

  protected Bytes _hostCryptogram;

  protected Bytes _keyDivData;

  protected IGpSecureChannelKeySet _keySet;

  protected int _keySetVersion;

  protected int _keySetVersionCmd;

  protected Bytes _sessionCEncKeyValue;

  protected Bytes _sessionCMacKeyValue;

  public Bytes get_sessionCEncKeyValue()
  {
    return _sessionCEncKeyValue;
  }

  public void set_sessionCEncKeyValue(Bytes enc)
  {
    _sessionCEncKeyValue = enc;
  }

  protected GpSecureChannelSessionKeys(IGpSecureChannelKeySet keySet)
  {
    _keySet = keySet;
  }

  public GpSecureChannelSessionKeys(IGpSecureChannelKeySet keySet,
      Bytes initializeUpdateResponse)
  {
    _keySet = keySet;
    // The response must have at least 37 bytes: 0-9 diversification data, 10 key set version, 11
    // skipped, 12-19 card challenge, 20-27 card cryptogram, 28-35 host challenge, 36 the key set
    // version sent in the command.
    _keyDivData = initializeUpdateResponse.getMid(0, 10);
    _keySetVersion = initializeUpdateResponse.get(10);
    _cardChallenge = initializeUpdateResponse.getMid(12, 8);
    _cardCryptogram = initializeUpdateResponse.getMid(20, 8);
    _hostChallenge = initializeUpdateResponse.getMid(28, 8);
    _keySetVersionCmd = initializeUpdateResponse.get(36);

    // The first attempt uses the diversification data the card returned. If it fails, the key
    // set's static data is tried. Missing static data or a second mismatch throws
    // InvalidDataException. generateSessionKeys runs inside this constructor, before any subclass
    // constructor body.
    Bytes cardCryptogram = calculateCardAuthenticationCryptogram(_keyDivData);
    // fall back to the static key diversification data of the key set
    if (!cardCryptogram.equals(_cardCryptogram))
    {
      if (_keySet.getStaticKeyDivData() == null)
      {
        // static KDD is not available from keyset
        throw new InvalidDataException("Failed to verify card cryptogram");
      }
      cardCryptogram = calculateCardAuthenticationCryptogram(_keySet
          .getStaticKeyDivData());
      if (!cardCryptogram.equals(_cardCryptogram))
      {
        throw new InvalidDataException("Failed to verify card cryptogram");
      }
    }

    // Must follow verification, because it uses the session encryption key from the matching
    // attempt.
    _hostCryptogram = calculateHostAuthenticationCryptogram(_sessionCEncKeyValue,
        _cardChallenge, _hostChallenge);
  }

  private Bytes calculateAuthenticationCryptogram(Bytes key, Bytes challenge1,
      Bytes challenge2)
  {
    // Both challenges must be exactly 8 bytes. They are joined in the given order into 16 bytes
    // and MACed with triple DES in CBC mode, ISO 9797-1 method 2 padding and a null IV argument.
    if (challenge1 == null || challenge2 == null || challenge1.getLength() != 8
        || challenge2.getLength() != 8)
      throw new IllegalArgumentException("Bad challenge");
    Bytes challengeData = new Bytes(0, 16);
    challengeData.append(challenge1);
    challengeData.append(challenge2);
    return Cryptography.getInstance()
        .mac("DESede/CBC/ISO9797-1M2Padding",
            key, null, challengeData);
  }

  protected Bytes calculateCardAuthenticationCryptogram(Bytes keyDivData)
  {
    // Every call derives again, overwriting the derived set and session keys, so the fallback
    // attempt replaces the first attempt's keys.
    _keySet.derive(keyDivData);
    _derivedKeySet = _keySet.getDerivedKeySet();
    _derivedKeySet.setKeySetVersion(_keySetVersion);
    // A command key set version of 0x00 marks the derived set as the default one.
    _derivedKeySet.setDefault(_keySetVersionCmd == 0x00);

    generateSessionKeys();

    return calculateCardAuthenticationCryptogram(_sessionCEncKeyValue,
        _cardChallenge, _hostChallenge);
  }

  protected Bytes calculateCardAuthenticationCryptogram(Bytes sessionEncKey,
      Bytes cardChallenge, Bytes hostChallenge)
  {
    // The card cryptogram takes the host challenge first; the host cryptogram reverses the order.
    return calculateAuthenticationCryptogram(sessionEncKey, hostChallenge,
        cardChallenge);
  }

  public abstract Bytes calculateCommandMac(Bytes commandHeader,
      Bytes encryptedCommandData);

  protected Bytes calculateHostAuthenticationCryptogram(Bytes sessionEncKey,
      Bytes cardChallenge, Bytes hostChallenge)
  {
    return calculateAuthenticationCryptogram(sessionEncKey, cardChallenge,
        hostChallenge);
  }

  public Bytes decryptResponseData(
      Bytes encryptedData, Bytes lastMa2RspMAC)
  {
    return null;
  }

  public abstract Bytes encryptCommandData(Bytes data);

  /**
   * The MAC chaining value is not used; the call goes to the one-argument form.
   */
  public Bytes encryptCommandData(Bytes data, Bytes macIcv)
  {
    return encryptCommandData(data);
  }

  public abstract Bytes encryptData(Bytes data);

  public abstract Bytes encryptData(String algorithm, Bytes data);

  public abstract Bytes encryptIcv(Bytes icv);

  protected abstract void generateSessionKeys();

  protected abstract String getDefaultDataEncryptionAlgorithm();

  public IGpSecureChannelKeySet getDerivedKeySet()
  {
    return _derivedKeySet;
  }

  public Bytes getHostCryptogram()
  {
    return _hostCryptogram;
  }

  public IGpSecureChannelKeySet getKeySet()
  {
    return _keySet;
  }

  public int getKeySetVersion()
  {
    return _keySetVersion;
  }

  public Bytes verifyResponseMac(Bytes response, Bytes responseMac)
      throws GpSecureChannelException
  {
    return null;
  }

}
