/*
 * Expects the run to fail: checkOK throws on the card's error status, so Result.OK is never
 * reached.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;

/**
 * Selects an application the card of terminal "Card" does not hold and expects 9000: fails.
 */
public class SelectMissingApplicationTestCase extends TestCase {

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    card.connect();
    ISO7816CommandSet iso = getContext().createCommandSet(ISO7816CommandSet.class);
    // A plain VopSocketCard answers 6A82 to this AID, and ISO7816CommandSetTest looks for that
    // status word in the log.
    iso.select(card, 0x04, 0x00, new byte[] { (byte) 0xA0, 0, 0, 0, 9, 9 }, 0x00).checkOK();
    return Result.OK;
  }
}
