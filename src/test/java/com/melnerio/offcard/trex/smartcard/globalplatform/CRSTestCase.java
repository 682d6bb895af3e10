/*
 * Drives CRSCommandSet over a plain APDU session in a fixed order: SELECT of the CRS application
 * first, then GET DATA, two SET STATUS and a GET STATUS. CRSCommandSetTest then checks what the
 * card received.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * On the card of terminal "Card": selects the CRS application, reads its version and global update
 * counter, activates an application on the contactless interface and disables that interface; a
 * GET STATUS with search data that the CRS application answers with 6Cxx is repeated with the Le it
 * names and the same data.
 */
public class CRSTestCase extends TestCase {

  static final byte[] WALLET = { (byte) 0xA0, 0, 0, 0, 1, 1, 1, 1 };

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    card.connect();
    CRSCommandSet crs = getContext().createCommandSet(CRSCommandSet.class, true);
    crs.selectCRS(card).checkOK();
    // The card's A5 answer decodes as follows: 9F08 01 02 gives 0x0102, and 80 00 05 gives 5.
    assert crs.getVersion(card) == 0x0102;
    assert crs.getGlobalUpdateCounter(card) == 5;
    crs.activate(card, new AID(WALLET)).checkOK();
    crs.disableContactlessInterface(card).checkOK();
    // The card answers the first attempt with 6C03, so the data 01 02 03 arrive only if the
    // command set repeats the command with Le 03.
    crs.getStatus(card, 0x40, 0x00, new byte[] { 0x4F, 0x00 }).checkOK().checkDataField(new byte[] { 1, 2, 3 });
    card.disconnect();
    return Result.OK;
  }
}
