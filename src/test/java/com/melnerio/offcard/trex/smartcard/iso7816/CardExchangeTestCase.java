/*
 * Runs on a card that answers like ISO7816CommandSetTest.T0Card, and each step below relies on
 * that behaviour.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;

/**
 * On the card of terminal "Card": checks the ATR and its historical bytes, negotiates T=1 by PPS,
 * selects the MF (its FCI re-encoded with indefinite length), the
 * issuer security domain on a logical channel, and reads the CPLC with a wrong Le (the session's
 * auto response handlers correct the Le and fetch the data with GET RESPONSE) and sends data in a
 * chain of ENVELOPEs.
 */
public class CardExchangeTestCase extends TestCase {

  /**
   * AID of the issuer security domain; it is selected on the logical channel and compared with the
   * DF name (tag 84) in its FCI.
   */
  static final byte[] ISD = { (byte) 0xA0, 0, 0, 0, 3, 0, 0, 0 };

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    ATR atr = card.connect();
    atr.checkProtocols(ISO7816Protocol.T0, ISO7816Protocol.T1);
    HistoricalBytes historicalBytes = atr.getHistoricalBytes();
    // 80: compact TLV objects follow, the last one (82 90 00) is the status
    CompactTLV[] objects = historicalBytes.getHistBytesTLV();
    assert objects.length == 2 && objects[0].getTag() == 7 : objects.length;
    // Registered before the PPS is sent, because T0Card answers a PPS (CLA FF) by echoing it.
    card.addAutoPPSHandler(new SuccessfulPPSExchangeHandler());
    card.transmit(new PPS(ISO7816Protocol.T1, 372, 1)).checkProtocol(ISO7816Protocol.T1);

    ISO7816CommandSet iso = getContext().createCommandSet(ISO7816CommandSet.class);
    TLV fci = iso.select(card, 0x00, 0x00, new byte[] { 0x3F, 0x00 }, 0x00).checkOK().getTLV(0);
    assert fci.getTag() == 0x62 && fci.find(0x83) != null;
    // the FCI in indefinite length encoding with one more child, then without it in definite length
    TLV indefinite = fci.indefiniteEncoding(true).add(new TLV(0x8A, new byte[] { 5 }));
    assert indefinite.hasIndefiniteEncoding() && indefinite.remove(indefinite.numberOfChildTLVs() - 1).indefiniteEncoding(false).equals(fci) : indefinite;

    APDUSession channel = iso.openLogicalChannel(card);
    assert new AID(iso.select(channel, 0x04, 0x00, ISD, 0x00).checkOK().getTLV(0).find(0x84).getValue()).equals(new AID(ISD));
    // Closes channel 1, the channel openLogicalChannel is expected to have returned while only the
    // basic channel is open.
    iso.manageChannelClose(card, 1, 0x00).checkOK();

    // Le 01 is shorter than the CPLC, so the card answers 6Cxx. AutoWrongLEHandler repeats the
    // command with the right Le, the card answers 61xx, and AutoGetResponseHandler fetches the
    // data, so checkOK sees the full CPLC.
    APDUResponse cplc = card.transmit(new APDUCommand("GET DATA [CPLC]", 0x80, 0xCA, 0x9F, 0x7F, 0x01)).checkOK();
    assert cplc.getDataFieldLength() > 3 && cplc.getTLV(0).getTag() == 0x9F7F;

    // ten bytes in ENVELOPEs of four bytes each
    byte[] data = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    iso.setMaximumBlockSize(4);
    // Blocks of 4, 4 and 2 bytes go out as three ENVELOPEs; the card's answer to the last one
    // holds all ten bytes, which checkDataField compares with data.
    iso.transmitChained(card, data, (session, body, last) -> iso.envelopeAPDU(session, 0x00, 0x00, body, 0x00)).checkOK().checkDataField(data);
    card.disconnect();
    return Result.OK;
  }
}
