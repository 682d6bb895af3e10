package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * On the card of terminal "Card": selects the CRS application, reads its version and global update
 * counter, activates an application on the contactless interface and disables that interface.
 */
public class CRSTestCase extends TestCase {

  static final byte[] WALLET = { (byte) 0xA0, 0, 0, 0, 1, 1, 1, 1 };

  @Override
  public Result focus() {
    APDUSession card = APDUTerminal.getInstanceByAlias("Card").createSession(getContext());
    card.connect();
    CRSCommandSet crs = getContext().createCommandSet(CRSCommandSet.class, true);
    crs.selectCRS(card).checkOK();
    assert crs.getVersion(card) == 0x0102;
    assert crs.getGlobalUpdateCounter(card) == 5;
    crs.activate(card, new AID(WALLET)).checkOK();
    crs.disableContactlessInterface(card).checkOK();
    card.disconnect();
    return Result.OK;
  }
}
