/*
 * Simulates a security domain behind IChannel. Every command sent is recorded. INITIALIZE UPDATE
 * (CLA 0x80, INS 0x50) gets a built response with a card challenge and card cryptogram, and any
 * other command gets status 90 00. setKeySet must come before an INITIALIZE UPDATE, because it
 * derives the keys and computes the session keys and card challenge that the response needs. The
 * constructor's AID and CPLC data supply the diversification data.
 */
package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

public class GpSecurityDomainChannel implements IChannel
{

  private Aid _aid;
  private Bytes _sequenceCounter;
  private GpCardProductionLifeCycleData _cplc;
  private List _commands = new ArrayList();
  private Object _channelState = null;
  private IGpSecureChannelKeySet _keySet = null;
  private Bytes _sessionCEncKeyValue;
  private Bytes _sessionCMacKeyValue;
  private Bytes _cardChallenge;

  public GpSecurityDomainChannel(Aid aid, Bytes sequenceCounter,
      GpCardProductionLifeCycleData cplc)
  {
    _aid = aid;
    _sequenceCounter = sequenceCounter;
    _cplc = cplc;
  }

  public Aid getAid()
  {
    return _aid;
  }

  private Bytes getCardCryptogram(Bytes hostChallenge)
  {
    // The MAC input is host challenge, then sequence counter, then card challenge. With an 8-byte
    // host challenge, a 2-byte counter and the 6-byte challenge this is 16 bytes, MACed under the
    // session encryption key.
    Bytes cardCryptogramData = new Bytes(hostChallenge);
    cardCryptogramData.append(_sequenceCounter);
    cardCryptogramData.append(_cardChallenge);
    return Cryptography.getInstance().mac(
        "DESede/CBC/ISO9797-1M2Padding",
        _sessionCEncKeyValue, null, cardCryptogramData);
  }

  public Object getChannelState()
  {
    return _channelState;
  }

  public Bytes[] getCommands()
  {
    return (Bytes[]) _commands.toArray(new Bytes[_commands.size()]);
  }

  private Bytes getInitializeUpdateResponse(CommandApdu apdu)
  {
    int keySetInfo = apdu.getP1();
    // A P1 of 0 is answered as key set version 0x3F.
    if (keySetInfo == 0) keySetInfo = 0x3F;
    // The first 10 bytes repeat setKeySet's diversification data: the last 2 AID bytes, then the
    // first 8 CPLC EPROM bytes.
    Bytes rspData = new Bytes(_aid.getRight(2));
    rspData.append(_cplc.getEpromData().getLeft(8));
    rspData.append(keySetInfo);
    rspData.append(2); // implementation option
    rspData.append(_sequenceCounter);
    rspData.append(_cardChallenge);
    // The first 8 command data bytes serve as the host challenge.
    Bytes cardCryptogram = getCardCryptogram(apdu.getData().getLeft(8));
    rspData.append(cardCryptogram);
    rspData.append(0x90);
    rspData.append(0x00);
    return rspData;
  }

  public IResetInfo getResetInfo()
  {
    return new Atr("3B 00");
  }

  public void reset(String resetContext)
  {
  }

  public ResponseApdu send(CommandApdu apdu)
  {
    _commands.add(apdu.toBytes());
    if (apdu.getCla() == 0x80 && apdu.getIns() == 0x50) return new ResponseApdu(
        getInitializeUpdateResponse(apdu));
    return new ResponseApdu(null, 0x9000);
  }

  public Bytes send(Bytes apduBytes)
  {
    _commands.add(apduBytes.clone());
    // Reading CLA and INS needs 2 bytes; shorter input is still recorded and answered 90 00.
    if (apduBytes.getLength() >= 2 && apduBytes.get(0) == 0x80
        && apduBytes.get(1) == 0x50) return getInitializeUpdateResponse(new CommandApdu(
        apduBytes));
    return new Bytes("90 00");
  }

  public ResponseApdu sendSimple(CommandApdu apdu, Bytes status)
  {
    return null;
  }

  public void setAid(Aid aid)
  {
    _aid = aid;
  }

  public void setChannelState(Object data)
  {
    _channelState = data;
  }

  public void setKeySet(IGpSecureChannelKeySet keySet)
  {
    // Derives on a clone, so the caller's key set is left unaltered.
    _keySet = (IGpSecureChannelKeySet) keySet.clone();
    Bytes keyDivData = new Bytes(_aid.getRight(2));
    keyDivData.append(_cplc.getEpromData().getLeft(8));
    _keySet.derive(keyDivData);
    updateSessionKeys();
  }

  private void updateSessionKeys()
  {
    // One 16-byte block serves both keys: 01, then 0x82 for encryption or 0x01 for MAC, then the
    // sequence counter, sized to 16 bytes. Each key is enciphered under the matching static key.
    Bytes sqn = new Bytes("01 00");
    sqn.append(_sequenceCounter);
    sqn.setLength(16);
    sqn.set(1, 0x82);
    _sessionCEncKeyValue = Cryptography.getInstance().encipher(
        "DESede/CBC/NoPadding",
        _keySet.getScEncKeyValue(), null, sqn);
    sqn.set(1, 0x01);
    _sessionCMacKeyValue = Cryptography.getInstance().encipher(
        "DESede/CBC/NoPadding",
        _keySet.getScMacKeyValue(), null, sqn);
    // Must follow the MAC session key. The challenge is the left 6 bytes of a retail MAC over the
    // AID.
    _cardChallenge = Cryptography.getInstance().mac(
        "RetailDES/CBC/ISO9797-1M2Padding",
        _sessionCMacKeyValue, null, _aid).getLeft(6);
  }

  public CommandApdu appendMac(CommandApdu commandApdu)
  {
    return null;
  }

}
