/*
 * Connects through alias "Card", checks that the ATR is longer than two bytes, and sends SELECT MF
 * before and after a reset; checkOK fails the test on any other status.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

/**
 * Connects to the card of terminal "Card", selects the MF and resets the card.
 */
public class SelectMasterFileTestCase extends TestCase {

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    ATR atr = card.connect();
    assert atr.toByteArray().length > 2 : atr;
    // Carries the file identifier 3F00 as data with no Le; P2 0C asks for no response data.
    card.transmit(new APDUCommand("SELECT MF", 0x00, 0xA4, 0x00, 0x0C, new byte[] { 0x3F, 0x00 })).checkOK();
    card.reset();
    card.transmit(new APDUCommand("SELECT MF", 0x00, 0xA4, 0x00, 0x0C, new byte[] { 0x3F, 0x00 })).checkOK();
    card.disconnect();
    return Result.OK;
  }
}
