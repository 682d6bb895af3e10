/*
 * Connects to the card behind alias "Card", selects the MF, resets the card and selects the MF
 * again, so the run passes only if the card answers after both the ATR and the reset.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * On the card of terminal "Card": connects (ATR), selects the MF and resets the card.
 */
public class IFDSIMCardTestCase extends TestCase {

  /**
   * SELECT MF by file identifier 3F00 with P2 0C, so no FCI is asked for;
   * IFDSIMContactlessTestCase sends the same command.
   */
  static final byte[] SELECT_MF = { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, 0x3F, 0x00 };

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    card.connect();
    card.transmit(new APDUCommand(SELECT_MF)).checkOK();
    card.reset();
    card.transmit(new APDUCommand(SELECT_MF)).checkOK();
    card.disconnect();
    return Result.OK;
  }
}
